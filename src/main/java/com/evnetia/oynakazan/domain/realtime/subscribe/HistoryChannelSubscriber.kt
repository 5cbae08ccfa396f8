/*
 * Fetches a channel's message history by forwarding every argument to the RealtimeClient, then
 * returns its triple of messages and two flags unchanged.
 */
package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import io.ably.lib.types.Message
import org.koin.core.component.KoinComponent

class HistoryChannelSubscriber (private val subscriber: RealtimeClient) : KoinComponent {
    fun fetchHistory(channelName: String, startTimestamp: Long, sourceEventId: String, untilAttach: Boolean)
            : Triple<List<Message>, Boolean, Boolean> {
        return subscriber.fetchHistory(channelName, startTimestamp, sourceEventId, untilAttach)
    }
}
