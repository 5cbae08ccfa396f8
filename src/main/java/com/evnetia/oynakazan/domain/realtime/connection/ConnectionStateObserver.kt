package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.realtime.ConnectionStateListener
import org.koin.core.component.KoinComponent

class ConnectionStateObserver (private val connection: ChannelListener) : KoinComponent {
    fun addConnectionStateListener(connectionStateListener: ConnectionStateListener) {
        // The listener is registered through onPresence, not onMessage.
        connection.onPresence(connectionStateListener)
    }
}
