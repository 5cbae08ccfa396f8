package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import io.ably.lib.types.Message
import org.koin.core.component.KoinComponent

/**
 * Passes all four arguments straight to fetchHistory and returns its Triple unchanged.
 */
class HistoryChannelSubscriber (private val subscriber: RealtimeClient) : KoinComponent {
    fun subscribeWithHistory(channelName: String, timestamp: Long, startEvent: String, backwards: Boolean)
            : Triple<List<Message>, Boolean, Boolean> {
        return subscriber.fetchHistory(channelName, timestamp, startEvent, backwards)
    }
}
