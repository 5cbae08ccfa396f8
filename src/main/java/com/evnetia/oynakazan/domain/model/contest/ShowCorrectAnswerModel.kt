/*
 * Answer reveal with answerIndex from a and an answerStats list of Long values from st, tied to
 * question key k.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ShowCorrectAnswerModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("a") val answerIndex: Int,
    @SerializedName("st") val answerStats: List<Long>,
    @SerializedName("k") val questionKey: String
) : ServerResponseModel()
