/*
 * Ban notice in which reason has no @SerializedName, so its JSON key is reason.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ServerBanInfoModel(
    @SerializedName("ms") val time : Long,
    val reason : String
) : ServerResponseModel()
