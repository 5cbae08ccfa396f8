package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.model.profile.SetReferralModel
import com.evnetia.oynakazan.domain.model.profile.UpdateUsernameModel
import com.evnetia.oynakazan.domain.model.profile.VerifyPurchaseModel

import io.reactivex.j
import io.reactivex.n

import java.io.File

interface ProfileRepository {

    fun fetchProfile(): n<ResponseState<ProfileModel>>

    fun observeProfile(): n<ResponseState<ProfileModel>>

    /**
     * Returns j rather than n, and emits bare ProfileModel values without a ResponseState wrapper.
     */
    fun observeProfileChanges(): j<ProfileModel>

    /**
     * Answers directly with a plain Boolean instead of through a wrapped result.
     */
    fun isProfileComplete(): Boolean

    /**
     * Unlike the other profile calls, this result is not wrapped in ResponseState. It yields the
     * wildcards model itself.
     */
    fun verifyPurchase(
        userId: String,
        model: VerifyPurchaseModel,
    ): n<HomeDataModel.HomeProfileModel.ProfileWildcards>

    fun completeRegistration(
        userId: String,
        model: CompleteRegistrationModel,
    ): n<ResponseState<Boolean>>

    fun setReferral(
        userId: String,
        model: SetReferralModel,
    ): n<ResponseState<Boolean>>

    fun updateUsername(
        userId: String,
        model: UpdateUsernameModel,
    ): n<ResponseState<Boolean>>

    /**
     * Takes the avatar as a local File; the wrapped result carries a String.
     */
    fun uploadAvatar(
        userId: String,
        file: File,
    ): n<ResponseState<String>>
}
