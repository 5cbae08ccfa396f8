/*
 * Pairs a challenge id with a verification code, both as strings.
 */
package com.evnetia.oynakazan.domain.model.auth

class SmsVerificationCallbackModel(
    val challengeId:String,
    val verificationCode:String
)
