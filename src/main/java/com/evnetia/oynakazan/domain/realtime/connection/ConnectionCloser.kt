package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener

class ConnectionCloser(private val connection: ChannelListener) : org.koin.f.a_2 {
    fun close() {
        // Closing here means calling detach on the ChannelListener.
        connection.detach()
    }
}
