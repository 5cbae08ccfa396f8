/*
 * Bundles a profile, flags for a new profile and a completed registration, and the issued tokens.
 */
package com.evnetia.oynakazan.domain.model.auth

import com.evnetia.oynakazan.domain.model.profile.ProfileModel

class SmsVerificationCallbackResponseModel(
    val profile: ProfileModel,
    val newProfile: Boolean,
    val registrationCompleted:Boolean,
    val token: TokenModel
)
