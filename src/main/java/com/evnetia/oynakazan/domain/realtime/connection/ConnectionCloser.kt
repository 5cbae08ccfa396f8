package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.SocketConnection
import org.koin.core.component.KoinComponent

class ConnectionCloser(private val connection: SocketConnection) : KoinComponent {
    fun close() {
        // Closing here means calling disconnect on the SocketConnection.
        connection.disconnect()
    }
}
