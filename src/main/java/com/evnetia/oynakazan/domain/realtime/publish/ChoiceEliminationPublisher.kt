/*
 * Requests a choice elimination by turning the caller's model into JSON with Gson and publishing
 * it on the named channel under RequestChoiceElimination.
 */
package com.evnetia.oynakazan.domain.realtime.publish

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationRequestModel
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.component.KoinComponent

class ChoiceEliminationPublisher (private val publisher: EventPublisher, private val gson: Gson) : KoinComponent {
    /**
     * The JSON is published as a single event-name pair, and publishEvent's Boolean is returned
     * unchanged.
     */
    fun publishChoiceElimination(channelName : String
                                 , choiceEliminationRequestModel: ChoiceEliminationRequestModel)
        : Boolean = publisher.publishEvent(
            channelName,
            listOf(ContestChEventName.RequestChoiceElimination.name to gson.toJson(choiceEliminationRequestModel)),
            null)
}
