/*
 * Holds a phone number, quiz solution, client time and invite code.
 */
package com.evnetia.oynakazan.domain.model.auth

class SmsVerificationDemandModel(
    val phoneNumber:String,
    val quizSolution: String,
    val clientTime:Long,
    val inviteCode:String
)
