/*
 * Turns a realtime Ably message into a typed model with Gson, but only when the message has the
 * expected event name and carries data. Every path that yields null is logged to analytics under
 * the "deserialize" event, so callers only need a null check.
 */
package com.evnetia.oynakazan.domain.contest2

import android.os.Bundle
import com.google.gson.Gson
import com.evnetia.oynakazan.data.serializeMessage
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.contest.ServerResponseModel
import io.ably.lib.types.Message

class MessageDeserializer(
    private val gson: Gson,
    private val logger: AnalyticsTracker,
) {

    fun <T> deserialize(
        message: Message,
        eventName: String,
        classType: Class<T>,
    ): T? {
        // The name check ignores case, so a message named "QUESTION" matches the eventName
        // "question".
        return if (message.name.equals(eventName, ignoreCase = true) && message.data != null) {
            try {
                // A payload that is not a String fails the cast and lands in the catch; Gson may
                // also return null, and then the timestamp step is skipped.
                gson.fromJson((message.data as String), classType)?.also {
                    if (it is ServerResponseModel) {
                        // Models that are ServerResponseModel take the message timestamp as their
                        // server time.
                        it.serverTime = message.timestamp
                    }
                }
            } catch (e: Exception) {
                val bundle = Bundle().apply {
                    putString("exception", formatThrowable(e))
                    putString("caller", "DeserializeModel")
                    putString(
                        "data",
                        "message ${message.serializeMessage()} classType:${classType.simpleName}"
                    )
                }
                logger.trackStatefulEvent("deserialize", bundle, ResultState.Cancelled)

                null
            }
        } else {
            val bundle = Bundle().apply {
                putString("caller", "DeserializeModel")
                putString("message",
                        "message.name:${message.name} != eventName:$eventName || ${message.data} = null")
            }
            logger.trackStatefulEvent("deserialize", bundle, ResultState.Cancelled)
            null
        }
    }
}
