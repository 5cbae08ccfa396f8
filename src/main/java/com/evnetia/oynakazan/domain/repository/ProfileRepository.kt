/*
 * Declares the profile contract: fetching and observing the profile as ResponseState-wrapped
 * Observables, a synchronous completeness check, and calls for registration, referral, username
 * and avatar upload. Each of those four calls takes an authorization string first. verifyPurchase
 * takes a userId instead and emits wildcard data without a ResponseState wrapper.
 */
package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.model.profile.SetReferralModel
import com.evnetia.oynakazan.domain.model.profile.UpdateUsernameModel
import com.evnetia.oynakazan.domain.model.profile.VerifyPurchaseModel

import io.reactivex.Maybe
import io.reactivex.Observable

import java.io.File

interface ProfileRepository {

    fun fetchProfile(): Observable<ResponseState<ProfileModel>>

    fun observeProfile(): Observable<ResponseState<ProfileModel>>

    /**
     * Returns Maybe rather than Observable, and emits bare ProfileModel values without a ResponseState wrapper.
     */
    fun observeProfileChanges(): Maybe<ProfileModel>

    /**
     * This is the only member that returns a plain value rather than an Rx type.
     */
    fun isProfileComplete(): Boolean

    fun verifyPurchase(
        userId: String,
        model: VerifyPurchaseModel,
    ): Observable<HomeDataModel.HomeProfileModel.ProfileWildcards>

    fun completeRegistration(
        authorization: String,
        model: CompleteRegistrationModel,
    ): Observable<ResponseState<Boolean>>

    fun setReferral(
        authorization: String,
        model: SetReferralModel,
    ): Observable<ResponseState<Boolean>>

    fun updateUsername(
        authorization: String,
        model: UpdateUsernameModel,
    ): Observable<ResponseState<Boolean>>

    /**
     * The avatar is passed as a java.io.File, and the result is a ResponseState-wrapped String.
     */
    fun uploadAvatar(
        authorization: String,
        file: File,
    ): Observable<ResponseState<String>>
}
