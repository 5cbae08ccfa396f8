/*
 * Server message whose JSON dest field Gson reads into fetchUrl.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class FetchPresetModel(@SerializedName("dest") val fetchUrl: String) : ServerResponseModel()
