package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SayHiResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandResponseModel

import io.reactivex.Observable
import io.reactivex.Single

interface AuthRepository {
    fun initialize(): io.reactivex.Completable

    fun observeAuthState(): Observable<Boolean>

    fun observeVerified(): Single<Boolean>

    fun observeToken(): Single<String>

    fun getPreToken(): String
    fun getLastUsedCountryCode(): String

    /**
     * Nullable, so callers must handle a missing phone number. The invite code below is always a
     * non-null String.
     */
    fun getLastUsedPhone(): String?
    fun getLastUsedInviteCode(): String

    fun getLastChallengeId(): String?
    fun sayHi(model: SayHiModel): Observable<ResponseState<SayHiResponseModel>>


    /**
     * authorization, like the country code, phone number and invite code, must always be supplied.
     */
    fun requestSmsVerification(
        authorization: String,
        demand: SmsVerificationDemandModel,
        countryCode: String,
        phoneNumber: String,
        inviteCode: String,
    ): Observable<ResponseState<SmsVerificationDemandResponseModel>>

    fun verifySms(
        authorization: String,
        callback: SmsVerificationCallbackModel,
    ): Observable<ResponseState<Boolean>>
}
