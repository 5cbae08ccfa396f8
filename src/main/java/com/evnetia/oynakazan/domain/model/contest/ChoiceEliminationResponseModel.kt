/*
 * Gson-parsed server reply listing eliminated choice indexes under w, tied to a question by k,
 * plus the inherited serverTime.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ChoiceEliminationResponseModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("w") val eliminatedChoiceIndexes: List<Int>,
    @SerializedName("k") val questionKey: String
) : ServerResponseModel()
