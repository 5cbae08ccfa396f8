/*
 * Pairs home data with a minimum app version string and a Long server time.
 */
package com.evnetia.oynakazan.domain.model.home

class HomeDataResponseModel(
    val minAppVersion: String,
    val homeData: HomeDataModel,
    val serverTime: Long
)
