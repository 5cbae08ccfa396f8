/*
 * Wraps a single message string returned by an earnings call.
 */
package com.evnetia.oynakazan.domain.model.earnings

data class EarningsResponseModel(
    val message: String
)
