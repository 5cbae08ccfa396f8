/*
 * Holds the last Ably connection state and a failure count, and derives a reconnect delay from
 * that count: 1000 ms when failures is 0, 2000 ms for any other count.
 */
package com.evnetia.oynakazan.domain.contest

import io.ably.lib.realtime.ConnectionState

class ConnectionStateHolder {
    var failures = 0
    var state = ConnectionState.disconnected

    private val factor = 2
    private val baseDelay = 1000L
    private val maxRetries = 5

    fun canRetry(): Boolean {
        return true
    }

    fun getBackoffDelay(): Long {
        return if (failures == 0) {
            baseDelay
        } else {
            baseDelay * factor
        }
    }
}
