package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.SocketConnection
import org.koin.core.component.KoinComponent

class ConnectionOpener(private val connection: SocketConnection) : KoinComponent {
    fun connect() {
        // Connecting here means calling reconnect on the SocketConnection.
        connection.reconnect()
    }
}
