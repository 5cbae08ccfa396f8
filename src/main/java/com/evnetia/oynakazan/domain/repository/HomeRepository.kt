package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel

import io.reactivex.Observable

interface HomeRepository {

  fun getCountryCode(): String

  /**
   * userId, countryCode and currency are all required.
   */
  fun fetchHomeData(
      userId: String,
      countryCode: String,
      currency: String,
  ): Observable<ResponseState<HomeDataResponseModel>>
}
