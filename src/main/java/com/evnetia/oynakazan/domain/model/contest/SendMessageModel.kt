/*
 * Outgoing chat message that Gson writes as ms and m.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class SendMessageModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("m") val message: String
)
