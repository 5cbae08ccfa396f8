/*
 * Holds the platform and app version strings sent with a home data request; neither is nullable.
 */
package com.evnetia.oynakazan.domain.model.home

data class HomeRequestModel(
    val platform: String,
    val appVersion: String
)
