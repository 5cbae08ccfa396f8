/*
 * Chat message read from ms, m and uN. Both avatar and isMe are transient, so Gson neither reads
 * nor writes them.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ReceiveMessageModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("m") val message: String,
    @SerializedName("uN") val userName: String,
    @Transient var avatar: String,
    @Transient var isMe: Boolean
) : ServerResponseModel()
