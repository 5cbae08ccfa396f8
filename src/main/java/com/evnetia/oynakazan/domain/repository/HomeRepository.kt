package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel

import io.reactivex.n

interface HomeRepository {

  val countryCode: String

  /**
   * countryCode is required; userId and currency may be null.
   */
  fun fetchHomeData(
      userId: String?,
      countryCode: String,
      currency: String?,
  ): n<ResponseState<HomeDataResponseModel>>
}
