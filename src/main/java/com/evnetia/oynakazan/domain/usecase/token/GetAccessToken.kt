/*
 * Reads a token paired with a status code from observeScores and passes the token through. When
 * the code is a client error, it posts a ForceLogoutEvent as a side effect of mapping. The event
 * fires once for each subscription that receives such a pair.
 */
package com.evnetia.oynakazan.domain.usecase.token

import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.eventbus.ForceLogoutEvent
import com.evnetia.oynakazan.domain.repository.StatsRepository
import io.reactivex.functions.Function
import io.reactivex.Single

/**
 * Returns the stored access token
 * and forces a logout when its status code is a client error (4xx)
 * */
class GetAccessToken
constructor(
    private val refreshTokenRepository: StatsRepository
){

    fun fetchAccessToken(): Single<String> {
        return refreshTokenRepository
            .observeScores()
            .map(LogoutOnClientError)
    }

    private object LogoutOnClientError: Function<Pair<String, Int>, String> {

        override fun apply(t: Pair<String, Int>): String {
           return mapToAccessToken(t)
        }

        fun mapToAccessToken(it: Pair<String, Int>): String{
            it.run {
                // The bounds are inclusive, so 400 and 499 trigger a logout while 399 and 500 do
                // not; the token is returned either way.
                if (second in 400..499) {
                    EventBus.post(ForceLogoutEvent())
                }
                return first
            }
        }
    }

}
