/*
 * Declares home data access: a synchronous avatar-prefix getter and an authorized fetch that emits
 * ResponseState-wrapped home data through an Observable.
 */
package com.evnetia.oynakazan.domain.repository

import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel

import io.reactivex.Observable

interface HomeRepository {

  /**
   * Returns a single String, not a list.
   */
  fun getAvatarPrefixes(): String

  /**
   * authorization, platform and appVersion are all required.
   */
  fun fetchHomeData(
      authorization: String,
      platform: String,
      appVersion: String,
  ): Observable<ResponseState<HomeDataResponseModel>>
}
