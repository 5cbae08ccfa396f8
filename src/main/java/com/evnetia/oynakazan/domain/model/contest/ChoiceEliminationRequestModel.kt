/*
 * Gson request body asking to eliminate choices, sent under the short JSON keys ms, o and k.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ChoiceEliminationRequestModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("o") val order: Int,
    @SerializedName("k") val questionKey: String
)
