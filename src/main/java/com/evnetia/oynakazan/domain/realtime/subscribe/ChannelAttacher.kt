package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient

class ChannelAttacher (private val subscriber: RealtimeClient) : org.koin.f.a_2 {
    /**
     * This only queries isAttached; it never attaches the channel.
     */
    fun attach(channelName: String): Boolean = subscriber.isAttached(channelName)
}
