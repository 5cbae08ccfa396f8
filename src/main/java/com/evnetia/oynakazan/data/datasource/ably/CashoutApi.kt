/*
 * Retrofit declarations for the two cashout requests, by IBAN or through profile/cashout/param.
 * Both POST an authorized body and return the same EarningsResponseModel.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel
import com.evnetia.oynakazan.domain.model.earnings.EarningsResponseModel
import com.evnetia.oynakazan.domain.model.earnings.ParamTransferModel
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface CashoutApi {

  @POST("profile/cashout/iban")
  fun cashoutByIban(@Header("Authorization") authorization: String,
		    @Body reqModel: BankTransferModel): Observable<EarningsResponseModel>

  @POST("profile/cashout/param")
  fun cashoutByParam(@Header("Authorization") authorization: String,
		     @Body reqModel: ParamTransferModel): Observable<EarningsResponseModel>
}
