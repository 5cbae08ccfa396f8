/*
 * Retrofit declarations for the auth endpoints: a greeting call, SMS verification demand and
 * callback, and token refresh. Every call except sayHi takes the Authorization header value as a
 * caller-supplied string and sends it unchanged. Calls return RxJava types, so no request is sent
 * until subscription.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.data.entity.RefreshTokenModel
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SayHiResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandResponseModel
import com.evnetia.oynakazan.domain.model.auth.TokenModel
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface AuthApi {

  @POST("auth/sayHi")
  fun sayHi(@Body reqModel: SayHiModel): Observable<SayHiResponseModel>

  /**
   * This call uses PUT, while the other auth calls POST.
   */
  @PUT("auth/smsVerificationCallback")
  fun submitSmsVerificationCallback(@Header("Authorization") authorization: String,
				    @Body reqModel: SmsVerificationCallbackModel): Observable<SmsVerificationCallbackResponseModel>

  @POST("auth/smsVerificationDemand")
  fun requestSmsVerification(@Header("Authorization") authorization: String,
			     @Body smsVerificationDemandModel: SmsVerificationDemandModel): Observable<SmsVerificationDemandResponseModel>

  /**
   * Returns a Single, which emits exactly one TokenModel or an error, unlike the Observables
   * above.
   */
  @POST("auth/refreshToken")
  fun refreshToken(@Header("Authorization") authorization: String,
		   @Body reqModel: RefreshTokenModel): Single<TokenModel>
}
