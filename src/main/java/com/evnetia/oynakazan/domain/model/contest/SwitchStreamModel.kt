/*
 * Server message whose JSON dest field Gson reads into streamUrl.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class SwitchStreamModel(
    @SerializedName("dest") val streamUrl: String
) : ServerResponseModel()
