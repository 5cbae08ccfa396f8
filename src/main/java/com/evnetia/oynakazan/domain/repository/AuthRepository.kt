package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SayHiResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandResponseModel

import io.reactivex.n
import io.reactivex.s

interface AuthRepository {
    fun initialize(): io.reactivex.b_2

    fun observeAuthState(): n<Boolean>

    fun observeVerified(): s<Boolean>

    fun observeToken(): s<String>

    val accessToken: String
    val refreshToken2: String

    /**
     * Nullable, so callers must handle a missing user id. The device id below is always a non-null
     * String.
     */
    fun getUserId(): String?
    fun getDeviceId(): String

    fun getPhoneNumber(): String?
    fun sayHi(model: SayHiModel): n<ResponseState<SayHiResponseModel>>


    /**
     * authorization may be null, but the CSRF and access tokens must always be supplied.
     */
    fun requestSmsVerification(
        phoneNumber: String,
        demand: SmsVerificationDemandModel,
        authorization: String?,
        xCsrfToken: String,
        xAccessToken: String,
    ): n<ResponseState<SmsVerificationDemandResponseModel>>

    fun verifySms(
        phoneNumber: String,
        callback: SmsVerificationCallbackModel,
    ): n<ResponseState<Boolean>>
}
