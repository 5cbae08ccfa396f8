/*
 * Requests extra health on a named channel by serialising the caller's ExtraHealthRequestModel
 * with Gson and publishing it once under the RequestExtraHealth event name.
 */
package com.evnetia.oynakazan.domain.realtime.publish

import com.google.gson.Gson
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.ExtraHealthRequestModel
import com.evnetia.oynakazan.domain.repository.EventPublisher
import org.koin.core.component.KoinComponent

class ExtraHealthPublisher(private val publisher: EventPublisher, private val gson: Gson) : KoinComponent {
    /**
     * No timestamp is added here, and publishEvent's Boolean is passed back as is.
     */
    fun publishExtraHealth(channelName : String, extraHealthRequestModel: ExtraHealthRequestModel)
        : Boolean = publisher.publishEvent(
            channelName,
            listOf(ContestChEventName.RequestExtraHealth.name to gson.toJson(extraHealthRequestModel)),
            null)
}
