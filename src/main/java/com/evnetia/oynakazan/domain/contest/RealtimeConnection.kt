package com.evnetia.oynakazan.domain.contest

import io.ably.lib.realtime.ConnectionState
import io.ably.lib.realtime.ConnectionStateListener

class RealtimeConnection {
    var paused = false
    var suspended = false
    var failed = false
    var closing = false
    var reconnecting = false
    var wasConnected = false
    val stateHolder = ConnectionStateHolder()
    val retryPolicy = RetryPolicy()
    var connection: ConnectionStateListener? = null
    /**
     * True only while the holder's state is connected; the boolean flags above are not consulted.
     */
    val isConnected
        get() = stateHolder.state == ConnectionState.connected

    /**
     * Clears only the failure count; retries and attemptCount keep their values.
     */
    fun resetRetries() {
        retryPolicy.resetFailures()
    }
}
