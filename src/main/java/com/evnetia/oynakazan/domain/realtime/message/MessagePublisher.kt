/*
 * Sends a chat message on a named channel. The text is wrapped in a SendMessageModel stamped with
 * the current time, turned into JSON by Gson and passed to the EventPublisher, whose Boolean
 * result is returned unchanged.
 */
package com.evnetia.oynakazan.domain.realtime.message

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.model.contest.MessageChEventName
import com.evnetia.oynakazan.domain.model.contest.SendMessageModel
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.component.KoinComponent

class MessagePublisher (private val publisher: EventPublisher, private val gson: Gson) : KoinComponent {
    fun publishMessage(channelName: String, message: String): Boolean {
        return publisher.publishEvent(
                channelName,
                listOf(MessageChEventName.SendMessage.name to gson.toJson(SendMessageModel(System.currentTimeMillis(), message))),
                null)
    }
}
