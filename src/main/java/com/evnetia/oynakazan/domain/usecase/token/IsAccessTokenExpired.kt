/*
 * Decides whether the access token has expired by reading observeElapsed as an expiry in seconds
 * and comparing it with the current clock in milliseconds. If the stream fails, the error is
 * logged through the analytics tracker with the caller name and formatted throwable, then turned
 * into true. Callers therefore treat any failure as an expired token.
 */
package com.evnetia.oynakazan.domain.usecase.token

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.repository.StatsRepository
import io.reactivex.functions.Function
import io.reactivex.Single

/**
 * Provide App with an abstraction on
 * whether we need to refresh the access token yet or not
 * */
class IsAccessTokenExpired
constructor(
    private val refreshTokenRepository: StatsRepository,
    private val logger: AnalyticsTracker
) {

    fun isExpired(): Single<Boolean> {
        return refreshTokenRepository
            .observeElapsed()
            .map(AccessTokenExpiredCheck)
            .onErrorReturn { throwable: Throwable ->
                logger
                    .trackStatefulEvent(
                        "use_case",
                        params = Bundle().apply {
                            putString("caller", "IsAccessTokenExpired")
                            putString("exception",
                                formatThrowable(
                                    throwable
                                )
                            )
                        },
                        state = ResultState.Cancelled
                    )
                // Because the error is replaced with true, subscribers get an expired result
                // instead of onError.
                true
            }
    }

    private object AccessTokenExpiredCheck : Function<Long, Boolean> {

        override fun apply(t: Long): Boolean {
           return mapIsExpired(t)
        }

        /**
         * Seconds are scaled to milliseconds before comparing. For example, an expiry of 1000
         * becomes 1000000 ms and counts as expired once the clock reaches that value, equality
         * included.
         */
        fun mapIsExpired(accessTokenExpiresAt: Long): Boolean {
            // a negative expiry time counts as expired
            return if (accessTokenExpiresAt < 0) true
            else accessTokenExpiresAt * 1000 <= System.currentTimeMillis()

        }

    }

}
