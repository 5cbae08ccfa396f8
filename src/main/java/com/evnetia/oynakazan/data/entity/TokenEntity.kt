/*
 * Stored access and refresh tokens with both expiry times as Longs, keyed by TOKEN_PRIMARY_KEY by
 * default.
 */
package com.evnetia.oynakazan.data.entity

data class TokenEntity(
    val id: Int = TOKEN_PRIMARY_KEY,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAt: Long,
    val refreshTokenExpiresAt: Long
)
