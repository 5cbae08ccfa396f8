/*
 * Publishes a player's chosen option indexes for a question as ChooseOption JSON on a named
 * channel, together with the question key and the send time.
 */
package com.evnetia.oynakazan.domain.realtime.publish

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.SendChoiceModel
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.component.KoinComponent

class ChoicePublisher(private val publisher: EventPublisher, private val gson: Gson) : KoinComponent {
    /**
     * An empty index list is still published, since nothing checks it. The Boolean comes straight
     * from publishEvent.
     */
    fun publishChoice(channelName : String, choiceIndexes: List<Int>, questionKey: String)
        : Boolean = publisher.publishEvent(
            channelName,
            listOf(ContestChEventName.ChooseOption.name to gson.toJson(SendChoiceModel(System.currentTimeMillis(), choiceIndexes, questionKey))),
            null)
}
