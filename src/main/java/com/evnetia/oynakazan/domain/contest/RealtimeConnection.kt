/*
 * Groups the flags that record which channels and observers are active, the connection state
 * holder, the retry policy and the registered state listener for one realtime connection.
 * isConnected is true only when the holder's state is connected.
 */
package com.evnetia.oynakazan.domain.contest

import io.ably.lib.realtime.ConnectionState
import io.ably.lib.realtime.ConnectionStateListener

class RealtimeConnection {
    var isStatsSubscribed = false
    var isSwitchStreamObserved = false
    var isQuestionsObserved = false
    var isContestSubscribed = false
    var isPrivateSubscribed = false
    var isChatSubscribed = false
    val stateHolder = ConnectionStateHolder()
    val retryPolicy = RetryPolicy()
    var connection: ConnectionStateListener? = null
    val isConnected
        get() = stateHolder.state == ConnectionState.connected

    /**
     * Clears only the failure count; retries and playbackState keep their values.
     */
    fun resetRetries() {
        retryPolicy.resetFailures()
    }
}
