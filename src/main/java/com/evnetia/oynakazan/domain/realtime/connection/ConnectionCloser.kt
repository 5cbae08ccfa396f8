package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import org.koin.core.component.KoinComponent

class ConnectionCloser(private val connection: ChannelListener) : KoinComponent {
    fun close() {
        // Closing here means calling disconnect on the ChannelListener.
        connection.disconnect()
    }
}
