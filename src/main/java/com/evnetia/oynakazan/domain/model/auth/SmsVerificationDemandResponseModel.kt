/*
 * Holds the challangeId string and the Long expiresAt value for it.
 */
package com.evnetia.oynakazan.domain.model.auth

class SmsVerificationDemandResponseModel(
    val challangeId:String,
    val expiresAt:Long
)
