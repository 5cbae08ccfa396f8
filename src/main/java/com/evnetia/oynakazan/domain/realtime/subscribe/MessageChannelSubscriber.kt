/*
 * Subscribes a message listener to a named channel by asking the RealtimeClient to attach it, and
 * returns the client's Boolean.
 */
package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import io.ably.lib.realtime.Channel.MessageListener
import io.ably.lib.realtime.ChannelStateListener
import org.koin.core.component.KoinComponent

class MessageChannelSubscriber (private val subscriber: RealtimeClient) : KoinComponent {
    fun subscribe(
            channelName: String, event: String?,
            channelMessageListener: MessageListener,
            completionListener: ChannelStateListener?
    ): Boolean {
        // A null event gives a null filter array, while "x" gives a one-element array holding "x".
        // The second argument is always null.
        return subscriber.attachChannel(
                channelName,
                null,
                event?.run { arrayOf(event) },
                channelMessageListener,
                completionListener
        )
    }
}
