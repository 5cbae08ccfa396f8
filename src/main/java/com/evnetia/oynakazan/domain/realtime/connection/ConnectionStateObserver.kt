package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.SocketConnection
import io.ably.lib.realtime.ConnectionStateListener
import org.koin.core.component.KoinComponent

class ConnectionStateObserver (private val connection: SocketConnection) : KoinComponent {
    fun removeConnectionStateListener(connectionStateListener: ConnectionStateListener) {
        // The listener is removed through removeListener, not registered.
        connection.removeListener(connectionStateListener)
    }
}
