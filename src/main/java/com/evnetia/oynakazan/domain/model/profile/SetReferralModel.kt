/*
 * Carries a single non-null referring user string for setting a referral.
 */
package com.evnetia.oynakazan.domain.model.profile

class SetReferralModel (
    val referalUser: String
)
