/*
 * Outgoing answer that writes choiceIndexes as c, with question key k and time ms.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class SendChoiceModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("c") val choiceIndexes: List<Int>,
    @SerializedName("k") val questionKey: String
)
