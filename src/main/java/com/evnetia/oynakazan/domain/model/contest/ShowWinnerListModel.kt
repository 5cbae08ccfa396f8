/*
 * Winner announcement that reads w as a nested list of strings, plus the ms timestamp.
 */
package com.evnetia.oynakazan.domain.model.contest

import com.google.gson.annotations.SerializedName

class ShowWinnerListModel(
    @SerializedName("ms") val time: Long,
    @SerializedName("w") val winners: List<List<String>>
) : ServerResponseModel()
