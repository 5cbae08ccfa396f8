package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import io.ably.lib.b.b_2.c
import io.ably.lib.b.e

class MessageChannelSubscriber (private val subscriber: RealtimeClient) : org.koin.f.a_2 {
    fun subscribe(
            channelName: String, event: String?,
            channelMessageListener: c,
            completionListener: e?
    ): Boolean {
        // The second argument is always null; a null event sends a null array, otherwise a
        // one-element array.
        return subscriber.attachChannel(
                channelName,
                null,
                event?.run { arrayOf(event) },
                channelMessageListener,
                completionListener
        )
    }
}
