/*
 * Renders an Ably Message as semicolon-separated key=value text, and trims a path to its last two
 * segments.
 */
package com.evnetia.oynakazan.data

import io.ably.lib.types.Message

fun Message.serializeMessage(): String {
    return "id=" + id + ";" +
            "timestamp=" + timestamp + ";" +
            "name=" + name + ";" +
            "data=" + data + ";"
}

fun lastTwoSegments(path: String?): String? {
    // Null or blank input gives "", and "a/b/c" gives "b/c".
    return if (path.isNullOrBlank()) "" else  {
        val segments = path.split("/")
        if (segments.size > 2) {
            segments[segments.size - 2] + "/" + segments[segments.size - 1]
        } else {
            path
        }
    }
}
