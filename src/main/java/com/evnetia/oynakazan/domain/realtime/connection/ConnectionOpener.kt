package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.component.KoinComponent

class ConnectionOpener(private val connection: ChannelListener) : KoinComponent {
    fun connect() {
        // Connecting here means calling reconnect on the ChannelListener.
        connection.reconnect()
    }
}
