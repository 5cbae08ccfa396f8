/*
 * Reports whether the refresh token has expired. It reads observeRemaining as an expiry in seconds
 * and compares it, scaled to milliseconds, with the current clock. Any stream or mapping error is
 * logged through the analytics tracker with the caller name and formatted throwable, then treated
 * as expired.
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
 * whether the refresh token has expired or not
 * */
class IsRefreshTokenExpired
constructor(
    private val refreshTokenRepository: StatsRepository,
    private val logger: AnalyticsTracker
){

    fun isExpired(): Single<Boolean> {
        return refreshTokenRepository
            .observeRemaining()
            .map(RefreshTokenExpiredCheck)
            .onErrorReturn { throwable: Throwable ->
                logger
                    .trackStatefulEvent(
                        "use_case",
                        params = Bundle().apply {
                            putString("caller", "IsRefreshTokenExpired")
                            putString("exception",
                                formatThrowable(
                                    throwable
                                )
                            )
                        },
                        state = ResultState.Cancelled
                    )
                // Returning true instead of propagating the error means subscribers never receive
                // onError from this Single.
                true
            }
    }

    private object RefreshTokenExpiredCheck: Function<Long, Boolean> {

        override fun apply(t: Long): Boolean {
            return mapRefreshTokenExpired(t)
        }

        /**
         * For example, an expiry of 5 seconds becomes 5000 ms, which is far below the current
         * clock, so the result is true; exact equality also counts as expired.
         */
        fun mapRefreshTokenExpired(refreshTokenExpiresAt: Long): Boolean {
            // a negative expiry time counts as expired
            return if (refreshTokenExpiresAt < 0) true
            else refreshTokenExpiresAt * 1000 <= System.currentTimeMillis()
        }

    }

}
