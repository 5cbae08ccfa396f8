/*
 * Question announcement carrying order o, stage sg, preset flag pst, question key k and a secret
 * string s. None of these fields holds the question text or the options.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ShowQuestionModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("o") val order: Int,
    @SerializedName("s") val secret: String,
    @SerializedName("sg") val stage: Int,
    @SerializedName("k") val questionKey: String,
    @SerializedName("pst") val preSet: Boolean
) : ServerResponseModel()
