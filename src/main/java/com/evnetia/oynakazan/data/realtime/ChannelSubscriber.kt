/*
 * Wraps an Ably realtime client to register listeners on a channel, drop its message subscriptions
 * and page back through its history. Each method turns a blank channel name or an AblyException
 * into a logged analytics event and a false or empty result instead of throwing. attachChannel
 * calls off() on the channel before every subscribe. fetchHistory walks pages newest first until
 * it meets the named source event, then returns what it kept, oldest first.
 */
package com.evnetia.oynakazan.data.realtime

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ChannelStateListener
import io.ably.lib.types.AblyException
import io.ably.lib.types.ChannelOptions
import io.ably.lib.types.Message
import io.ably.lib.types.Param
import org.koin.core.component.KoinComponent

class ChannelSubscriber(private val ably: AblyRealtime, private val logger: AnalyticsTracker): RealtimeClient, KoinComponent {

    /**
     * A null events array subscribes to all messages, a single name uses the single-name
     * subscribe, and several names use the array subscribe. An empty array subscribes nothing and
     * returns false without logging.
     */
    override fun attachChannel(channelName: String, channelOptions: ChannelOptions?, events: Array<String>?, channelMessageListener: Channel.MessageListener, channelStateListener: ChannelStateListener?): Boolean {
        var isSuccess = true
        if (channelName.isBlank()) {
            logger.trackStatefulEvent("subscribe_channel", Bundle().apply {
                putString("exception", "Channel Name is Empty!")
                if (events != null && events.isNotEmpty()) putString("data", events[0])
            }, ResultState.Cancelled)
            return false
        }
        val channel = if (channelOptions != null) ably.channels.get(channelName, channelOptions) else ably.channels.get(channelName)
        try {
            events?.let {
                if (events.size == 1) {
                    // In all three branches, off() and the optional state listener are applied before
                    // the message listener is registered.
                    channel.off()
                    if (channelStateListener != null) channel.on(channelStateListener)
                    channel.subscribe(events[0], channelMessageListener)
                } else if (events.isNotEmpty()) {
                    channel.off()
                    if (channelStateListener != null) channel.on(channelStateListener)
                    channel.subscribe(events, channelMessageListener)
                } else {
                    isSuccess = false
                }
            } ?: let {
                channel.off()
                if (channelStateListener != null) channel.on(channelStateListener)
                channel.subscribe(channelMessageListener)
            }
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent("subscribe_channel", Bundle().apply {
                putString("channel_name", channelName)
                putString("exception", formatThrowable(ablyException))
                if (events != null && events.isNotEmpty()) putString("data", events[0])
            }, ResultState.Cancelled)
            return false
        }
        return isSuccess
    }

    /**
     * True only when unsubscribe() completes without an AblyException.
     */
    override fun unsubscribe(channelName: String): Boolean {
        if (channelName.isBlank()) {
            // A blank name is logged through trackStateChange with Failed, while the other methods
            // log through trackStatefulEvent.
            logger.trackStateChange("unsubscribe_channel", "Channel Name is Empty!", ResultState.Failed)
            return false
        }
        val channel = ably.channels.get(channelName)
        return try {
            channel.unsubscribe()
            true
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent("unsubscribe_channel", Bundle().apply {
                putString("channel_name", channelName)
                putString("exception", formatThrowable(ablyException))
            }, ResultState.Failed)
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
            }, ResultState.Failed)
            return Triple(emptyList(), false, false)
        }
        val channel = ably.channels.get(channelName)
        var pastEventsPresent = false
        var historyMessages = mutableListOf<Message>()
        val params = mutableListOf<Param>()
        // Direction is backwards in both branches, so each page runs newest to oldest; limit caps
        // a page at 50 messages.
        params.add(Param("untilAttach", untilAttach))
        params.add(Param("limit", 50))
        // A positive startTimestamp adds a start bound; 0 or less leaves the query with no start
        // bound.
        if (startTimestamp > 0) {
            params.add(Param("start", startTimestamp))
            params.add(Param("direction", "backwards"))
        } else {
            params.add(Param("direction", "backwards"))
        }

        try {
            var result = channel.history(params.toTypedArray())
            var messages = result.items()
            // An empty first page still counts as success, with no messages and pastEventsPresent
            // false.
            if (messages.isNullOrEmpty()) {
                return Triple(historyMessages, pastEventsPresent, true)
            }
            var messageList = messages.toList()
            // Only the first page is checked, and only its last (oldest) item, by exact timestamp
            // match.
            if (messageList[messageList.size - 1].timestamp == startTimestamp) { //drop the oldest message when it is the one at the start timestamp
                messageList = messageList.dropLast(1)
            }
            // map sets pastEventsPresent if any name matches sourceEventId, ignoring case;
            // takeWhile then keeps only the messages before the first match. Page names [x, y,
            // SRC, z] with sourceEventId src give [x, y] and set the flag.
            historyMessages = messageList.map {
                if (it.name.equals(sourceEventId, true)) {
                    pastEventsPresent = true
                }
                return@map it
            }.takeWhile {
                !it.name.equals(sourceEventId, true)
            } as MutableList<Message>
            // Later pages are fetched only while the source event is unseen. Each is filtered the
            // same way and appended, so the list stays newest first.
            while (result.hasNext() && !pastEventsPresent) {
                result = result.next()
                messages = result.items()
                if (messages.isNullOrEmpty()) {
                    // An empty page is skipped, and hasNext() is checked again.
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
            // Reversing hands callers the messages oldest first.
            return Triple(historyMessages.reversed().toMutableList(), pastEventsPresent, true)
        } catch (ablyException: AblyException) {
            logger.trackStatefulEvent(
                "channel_history",
                Bundle().apply {
                    putString("exception", formatThrowable(ablyException))
                    putString("caller", "AblyRealTimeSubscriber->getChannelHistory")
                    putString("data", "startEpoch:$startTimestamp")
                },
                ResultState.Cancelled
            )
            // The list is always empty here, but the flag keeps any value set by pages read before
            // the exception.
            return Triple(emptyList(), pastEventsPresent, false)
        }
    }
}
