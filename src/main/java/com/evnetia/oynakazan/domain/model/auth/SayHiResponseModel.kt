/*
 * Wraps a pre-token made from a bearer token string and an expiry time.
 */
package com.evnetia.oynakazan.domain.model.auth

class SayHiResponseModel(
    val preToken:PreTokenModel
) {
    class PreTokenModel(
        val bearerToken:String,
        bearerTokenExpiresAt:Long) {
    }
}
