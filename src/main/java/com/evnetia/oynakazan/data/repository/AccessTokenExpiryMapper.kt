/*
 * Reduces a stored token list to the first entry's access-token expiry, or -1 when the list is
 * empty; apply delegates to map.
 */
package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.data.entity.TokenEntity
import io.reactivex.functions.Function

internal object AccessTokenExpiryMapper : Function<List<TokenEntity>, Long> {
    override fun apply(t: List<TokenEntity>): Long {
        return map(t)
    }

    fun map(input: List<TokenEntity>): Long {
        return if (input.isNotEmpty()) input[0].accessTokenExpiresAt else -1L
    }
}
