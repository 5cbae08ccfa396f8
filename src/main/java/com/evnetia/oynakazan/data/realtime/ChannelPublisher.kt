/*
 * Publishes a batch of named events to an Ably channel and reports the outcome as a Boolean
 * instead of throwing. A blank channel name or an AblyException is logged as a cancelled
 * publish_channel analytics event, which carries only the first event's name and payload.
 */
package com.evnetia.oynakazan.data.realtime

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.repository.EventPublisher
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.AblyException
import io.ably.lib.types.Message
import org.koin.core.component.KoinComponent

class ChannelPublisher(private val ably: AblyRealtime, private val logger: AnalyticsTracker): EventPublisher, KoinComponent {

    override fun publishEvent(channelName: String, eventNamePayload: List<kotlin.Pair<String, Any?>>, clientId: String?): Boolean {
        var isEventPublished = false
        if (channelName.isBlank()) {
            logger.trackStatefulEvent("publish_channel", Bundle().apply {
                putString("exception", "Channel Name is Empty!")
                if (eventNamePayload.isNotEmpty()) putString("data", "event: ${eventNamePayload[0].first} payload:${eventNamePayload[0].second}")
            }, ResultState.Cancelled)
            return false
        }
        val channel = ably.channels.get(channelName)
        try {
            // An empty list publishes nothing and returns false, without logging.
            if (eventNamePayload.isNotEmpty()) {
                // All events go out in one publish call. Each pair's first is the message name and
                // its second the data, and every message shares clientId.
                channel.publish(Array(eventNamePayload.size) { index ->
                    Message(eventNamePayload[index].first, eventNamePayload[index].second, clientId)
                })
                // Reached only when publish returns without throwing.
                isEventPublished = true
            }
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent("publish_channel", Bundle().apply {
                putString("channel_name", channelName)
                putString("exception", formatThrowable(ablyException))
                if (eventNamePayload.isNotEmpty()) putString("data", "event: ${eventNamePayload[0].first} payload:${eventNamePayload[0].second}")
            }, ResultState.Cancelled)
        }
        return isEventPublished
    }
}
