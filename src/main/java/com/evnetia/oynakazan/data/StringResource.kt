/*
 * Pairs a string resource id with format arguments, which are resolved into text against a
 * Context.
 */
package com.evnetia.oynakazan.data

import android.content.Context

data class StringResource(val resource: Int, val arguments: Array<String> = arrayOf()) {

    fun resolve(context: Context): String {
        return context.getString(resource, *arguments)
    }
}
