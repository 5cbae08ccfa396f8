/*
 * Stats message with timestamp ms, playerCount from ig and viewerCount from j, all read as Long.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class GameStatsModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("ig") val playerCount: Long,
    @SerializedName("j") val viewerCount: Long
) : ServerResponseModel()
