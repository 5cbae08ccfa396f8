package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.component.KoinComponent

class ChannelAttacher (private val subscriber: RealtimeClient) : KoinComponent {
    /**
     * This only unsubscribes from the channel; it never attaches it.
     */
    fun unsubscribe(channelName: String): Boolean = subscriber.unsubscribe(channelName)
}
