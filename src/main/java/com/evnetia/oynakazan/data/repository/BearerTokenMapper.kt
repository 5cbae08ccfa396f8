/*
 * Turns a refreshed token model into a pair of its bearer token and a fixed code of 200, marking a
 * successful result.
 */
package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.domain.model.auth.TokenModel
import io.reactivex.functions.Function

internal object BearerTokenMapper : Function<TokenModel, Pair<String, Int>> {
    override fun apply(t: TokenModel): Pair<String, Int> {
        return map(t)
    }

    fun map(input: TokenModel): Pair<String, Int> {
        return Pair(input.bearerToken, 200)
    }
}
