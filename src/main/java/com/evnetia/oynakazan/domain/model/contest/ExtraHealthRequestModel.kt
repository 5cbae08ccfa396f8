/*
 * Gson request body with the same ms, o and k keys as the choice-elimination request.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ExtraHealthRequestModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("o") val order: Int,
    @SerializedName("k") val questionKey: String
)
