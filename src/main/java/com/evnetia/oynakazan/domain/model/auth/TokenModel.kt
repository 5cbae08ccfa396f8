/*
 * Holds bearer and refresh tokens, each with its own Long expiry value.
 */
package com.evnetia.oynakazan.domain.model.auth

class TokenModel(
    val bearerToken:String,
    val bearerTokenExpiresAt:Long,
    val refreshToken:String,
    val refreshTokenExpiresAt:Long

)
