package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.b.j

class ConnectionListenerRegistrar (private val connection: ChannelListener) : org.koin.f.a_2 {
    fun registerListener(connectionStateListener: j?) {
        // A null listener is passed to onMessage unchanged.
        connection.onMessage(connectionStateListener)
    }
}
