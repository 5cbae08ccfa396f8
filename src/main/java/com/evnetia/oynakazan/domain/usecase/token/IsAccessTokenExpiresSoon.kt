/*
 * Reports whether the access token expires within a fixed window from now. It reads observeElapsed
 * as an expiry in seconds and compares it with the current time plus the window in milliseconds.
 * On any stream or mapping error, it logs the caller name and formatted throwable to the analytics
 * tracker and returns true. Callers therefore treat failures as tokens that are about to expire.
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
 * Provides App with an abstraction on
 * whether the access token expires in near future (3 days)
 * */

class IsAccessTokenExpiresSoon
constructor(
    private val refreshTokenRepository: StatsRepository,
    private val logger: AnalyticsTracker
){

    fun isExpiresSoon(): Single<Boolean> {
        return refreshTokenRepository
            .observeElapsed()
            .map(AccessTokenExpiresSoonCheck)
            .onErrorReturn { throwable: Throwable ->
                logger
                    .trackStatefulEvent(
                        "use_case",
                        params = Bundle().apply {
                            putString("caller", "IsAccessTokenExpiresSoon")
                            putString("exception",
                                formatThrowable(
                                    throwable
                                )
                            )
                        },
                        state = ResultState.Cancelled
                    )
                // Replacing the error with true keeps onError from reaching subscribers.
                true
            }
    }

    private object AccessTokenExpiresSoonCheck : Function<Long, Boolean> {

        override fun apply(t: Long): Boolean {
          return mapExpiresSoon(t)
        }

        /**
         * A token expiring 2 days from now returns true and one expiring 4 days from now returns
         * false. Tokens that have already expired also return true, since their milliseconds fall
         * below now plus the window.
         */
        fun mapExpiresSoon(accessTokenExpiresAt: Long): Boolean{
            // a negative expiry time counts as expired; 259200000 ms = 3 days
            return if (accessTokenExpiresAt < 0) true
            else accessTokenExpiresAt * 1000 <= System.currentTimeMillis() + 259200000L
        }

    }

}
