package com.evnetia.oynakazan.data.realtime

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import io.ably.lib.b.b_2
import io.ably.lib.b.e
import io.ably.lib.types.AblyException
import io.ably.lib.types.ChannelOptions
import io.ably.lib.types.Message
import io.ably.lib.types.Param

class ChannelSubscriber(private val ably: io.ably.lib.b.a_2, private val logger: AnalyticsTracker): RealtimeClient, org.koin.f.a_2 {

    /**
     * Returns false for a blank name, an empty non-null events array, or an AblyException.
     */
    override fun attachChannel(channelName: String, channelOptions: ChannelOptions?, events: Array<String>?, channelMessageListener: b_2.c, params: e?): Boolean {
        var isSuccess = true
        if (channelName.isBlank()) {
            logger.trackStatefulEvent("subscribe_channel", Bundle().apply {
                putString("exception", "Channel Name is Empty!")
                if (events != null && events.isNotEmpty()) putString("data", events[0])
            }, resultState = ResultState.Cancelled)
            return false
        }
        // Channel options are passed only when given.
        val channel = if (channelOptions != null) ably.b.a(channelName, channelOptions) else ably.b.a(channelName)
        try {
            events?.let {
                if (events.size == 1) {
                    // In all three branches, f() and the optional params are applied before the
                    // listener is registered.
                    channel.f()
                    if (params != null) channel.a(params)
                    channel.a(events[0], channelMessageListener)
                } else if (events.isNotEmpty()) {
                    channel.f()
                    if (params != null) channel.a(params)
                    channel.a(events, channelMessageListener)
                } else {
                    // An empty array calls nothing on the channel and is not logged.
                    isSuccess = false
                }
            } ?: let {
                channel.f()
                if (params != null) channel.a(params)
                channel.a(channelMessageListener)
            }
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent("subscribe_channel", Bundle().apply {
                putString("channel_name", channelName)
                putString("exception", formatThrowable(ablyException))
                if (events != null && events.isNotEmpty()) putString("data", events[0])
            }, resultState = ResultState.Cancelled)
            return false
        }
        return isSuccess
    }

    /**
     * True only when d() completes without an AblyException.
     */
    override fun isAttached(channelName: String): Boolean {
        if (channelName.isBlank()) {
            logger.trackStateChange("unsubscribe_channel", "Channel Name is Empty!", resultState = ResultState.Failed)
            return false
        }
        val channel = ably.b.a(channelName)
        return try {
            channel.d()
            true
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent("unsubscribe_channel", Bundle().apply {
                putString("channel_name", channelName)
                putString("exception", formatThrowable(ablyException))
            }, resultState = ResultState.Failed)
            return false
        }
    }

    /**
     * Gets history on a channel back to the first message named [sourceEventId].
     * Returns the messages, whether that message was found and whether the request succeeded.
     */
    override fun fetchHistory(channelName: String, startTimestamp: Long, sourceEventId: String, untilAttach: Boolean): Triple<List<Message>, Boolean, Boolean> {
        if (channelName.isBlank()) {
            logger.trackStatefulEvent("channel_history", Bundle().apply {
                putString("exception", "Channel Name is Empty!")
                putString("data", "startEpoch:$startTimestamp")
            }, resultState = ResultState.Failed)
            // Result is (messages, whether sourceEventId was seen, whether the request succeeded).
            return Triple(emptyList(), false, false)
        }
        val channel = ably.b.a(channelName)
        var pastEventsPresent = false
        var historyMessages = mutableListOf<Message>()
        // Pages hold up to 50 messages and always read backwards. "start" is added only for a
        // positive timestamp.
        val params = mutableListOf<Param>()
        params.add(Param("untilAttach", untilAttach))
        params.add(Param("limit", 50))
        if (startTimestamp > 0) {
            params.add(Param("start", startTimestamp))
            params.add(Param("direction", "backwards"))
        } else {
            params.add(Param("direction", "backwards"))
        }

        try {
            var result = channel.a(params.toTypedArray())
            var messages = result.items()
            if (messages.isNullOrEmpty()) {
                return Triple(historyMessages, pastEventsPresent, true)
            }
            var messageList = messages.toList()
            if (messageList[messageList.size - 1].timestamp == startTimestamp) { //drop one message when the page ends at the start timestamp
                messageList = messageList.drop(1)
            }
            // map only records whether a message named sourceEventId appears, ignoring case.
            // takeWhile then keeps the messages before the first match. Names [x, y, src, z] give
            // [x, y] with the flag set.
            historyMessages = messageList.map {
                if (it.name.equals(sourceEventId, true)) {
                    pastEventsPresent = true
                }
                return@map it
            }.takeWhile {
                !it.name.equals(sourceEventId, true)
            } as MutableList<Message>
            // Paging stops at the last page or once the source event is found. Empty pages are
            // skipped without ending the loop.
            while (result.hasNext() && !pastEventsPresent) {
                result = result.next()
                messages = result.items()
                if (messages.isNullOrEmpty()) {
                    continue
                }
                historyMessages.addAll(messages.map {
                    if (it.name.equals(sourceEventId, true)) {
                        pastEventsPresent = true
                    }
                    return@map it
                }.takeWhile {
                    !it.name.equals(sourceEventId, true)
                })
            }
            // Backwards pages arrive newest first. Reversing returns the messages oldest first.
            return Triple(historyMessages.reversed().toMutableList(), pastEventsPresent, true)
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent(
                "channel_history",
                Bundle().apply {
                    putString("exception", formatThrowable(ablyException))
                    putString("caller", "AblyRealTimeSubscriber->getChannelHistory")
                    putString("data", "startEpoch:$startTimestamp")
                },
                resultState = ResultState.Cancelled
            )
            // Messages read before the failure are discarded, but the found flag keeps its value.
            return Triple(emptyList(), pastEventsPresent, false)
        }
    }
}
