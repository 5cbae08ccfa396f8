/*
 * Wraps a single refresh token string in a class.
 */
package com.evnetia.oynakazan.data.entity

class RefreshTokenModel(val refreshToken: String)
