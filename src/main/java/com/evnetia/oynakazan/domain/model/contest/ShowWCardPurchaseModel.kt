/*
 * Server message holding only a ms timestamp, parsed by Gson into time.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ShowWCardPurchaseModel(
    @SerializedName("ms") val time: Long
) : ServerResponseModel()
