package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.b.j

class ConnectionStateObserver (private val connection: ChannelListener) : org.koin.f.a_2 {
    fun addConnectionStateListener(connectionStateListener: j) {
        // The listener is registered through onPresence, not onMessage.
        connection.onPresence(connectionStateListener)
    }
}
