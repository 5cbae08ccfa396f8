/*
 * Returns avatar prefixes parsed with Gson from the JSON string HomeRepository hands back, or
 * null. Parse failures are sent to the analytics tracker rather than thrown, so callers only need
 * a null check.
 */
package com.evnetia.oynakazan.domain.home

import android.os.Bundle
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.model.home.AvatarPrefixes
import com.evnetia.oynakazan.domain.repository.HomeRepository

/**
 * Reads the stored JSON through getAvatarPrefixes and parses it as AvatarPrefixes.
 */
class AvatarPrefixesLoader(
    private val homeRepository: HomeRepository,
    private val gson: Gson,
    private val logger: AnalyticsTracker
) {

    fun loadAvatarPrefixes(): AvatarPrefixes? {
        val jsonString = homeRepository.getAvatarPrefixes()

        // A blank or empty string skips parsing and falls through to the final null.
        if (jsonString.isNotBlank()) {
            return try {
                gson.fromJson(jsonString, AvatarPrefixes::class.java)
            } catch (ex: Exception) {
                // The event carries the caller name and the raw JSON string that failed to parse.
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("caller", "RequestAvatarPrefixes")
                        putString("data", jsonString)
                    },
                    ResultState.Cancelled
                )
                null
            }
        }
        return null
    }
}
