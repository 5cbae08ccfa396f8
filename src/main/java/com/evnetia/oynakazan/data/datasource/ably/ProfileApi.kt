/*
 * Retrofit declarations for profile changes: avatar upload request and upload, registration
 * completion, username and referral updates, and purchase verification. Every call except
 * uploadImage carries a caller-supplied Authorization header. completeRegistration returns fresh
 * home data, and verifyPurchase returns only the profile's wildcards.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.domain.model.profile.RequestUploadImageModel
import com.evnetia.oynakazan.domain.model.profile.SetReferralModel
import com.evnetia.oynakazan.domain.model.profile.UpdateUsernameModel
import com.evnetia.oynakazan.domain.model.profile.VerifyPurchaseModel
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Url

interface ProfileApi {

    @GET("me/avatarUploadRequest")
    fun getAvatarUploadRequest(@Header("Authorization") authorization: String): Observable<RequestUploadImageModel>

    /**
     * There is no base path and no Authorization header, so the request goes to whatever URL the
     * caller passes, with the raw body as given. Because the result is wrapped in Response, a
     * non-2xx status arrives as a value whose code the caller must check, not as an error.
     */
    @PUT
    fun uploadImage(@Url url: String, @Body requestBody: RequestBody): Observable<Response<Void>>


    @PUT("profile/completeRegistration")
    fun completeRegistration(@Header("Authorization") authorization: String,
                             @Body completeRegistrationModel: CompleteRegistrationModel): Observable<HomeDataResponseModel>

    @PUT("me/userName")
    fun updateUsername(@Header("Authorization") authorization: String,
                       @Body updateUsernameModel: UpdateUsernameModel): Observable<Any>

    @PUT("me/referalUser")
    fun setReferral(@Header("Authorization") authorization: String,
                    @Body setReferralModel: SetReferralModel): Observable<Any>

    @PUT("profile/purchase")
    fun verifyPurchase(@Header("Authorization") authorization: String,
                       @Body verifyPurchaseModel: VerifyPurchaseModel): Observable<HomeDataModel.HomeProfileModel.ProfileWildcards>

}
