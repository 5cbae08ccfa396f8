/*
 * Retrofit declaration for the home request: posts a HomeRequestModel with the caller's
 * Authorization header and emits a HomeDataResponseModel.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.domain.model.home.HomeRequestModel
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface HomeApi {

  @POST("home")
  fun getHome(@Header("Authorization") authorization: String,
	      @Body request: HomeRequestModel): Observable<HomeDataResponseModel>
}
