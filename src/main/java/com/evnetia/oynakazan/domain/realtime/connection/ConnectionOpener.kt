package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener

class ConnectionOpener(private val connection: ChannelListener) : org.koin.f.a_2 {
    fun connect() {
        // Connecting here means calling attach on the ChannelListener.
        connection.attach()
    }
}
