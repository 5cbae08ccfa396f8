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

    fun getAccessToken(): String
    fun getRefreshToken2(): String

    /**
     * Nullable, so callers must handle a missing user id. The device id below is always a non-null
     * String.
     */
    fun getUserId(): String?
    fun getDeviceId(): String

    fun getPhoneNumber(): String?
    fun sayHi(model: SayHiModel): Observable<ResponseState<SayHiResponseModel>>


    /**
     * authorization, like the CSRF and access tokens, must always be supplied.
     */
    fun requestSmsVerification(
        phoneNumber: String,
        demand: SmsVerificationDemandModel,
        authorization: String,
        xCsrfToken: String,
        xAccessToken: String,
    ): Observable<ResponseState<SmsVerificationDemandResponseModel>>

    fun verifySms(
        phoneNumber: String,
        callback: SmsVerificationCallbackModel,
    ): Observable<ResponseState<Boolean>>
}
