package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.component.KoinComponent

class ChannelAttacher (private val subscriber: RealtimeClient) : KoinComponent {
    /**
     * This only queries isAttached; it never attaches the channel.
     */
    fun attach(channelName: String): Boolean = subscriber.isAttached(channelName)
}
