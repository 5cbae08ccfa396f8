/*
 * Refreshes the stored tokens through the auth API and reports their expiry times, reading the
 * table on an IO thread. The refresh takes the first stored entity and sends its access token as a
 * Bearer header with its refresh token. It then saves the returned tokens and yields the new
 * bearer token with a status code. Failures never reach the subscriber as errors: each becomes a
 * pair with an empty token and either the HTTP status or -1.
 */
package com.evnetia.oynakazan.data.repository

import android.os.Bundle
import com.evnetia.oynakazan.data.datasource.ably.AuthApi
import com.evnetia.oynakazan.data.entity.RefreshTokenModel
import com.evnetia.oynakazan.data.entity.TokenEntity
import com.evnetia.oynakazan.data.entity.TokenEntityDao
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.model.auth.TokenModel
import com.evnetia.oynakazan.domain.repository.StatsRepository
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.concurrent.Callable

class TokenRepository(
    private val authApiService: AuthApi,
    private val tokenEntityDao: TokenEntityDao,
    private val logger: AnalyticsTracker
) : StatsRepository {

    override fun observeScores(): Single<Pair<String, Int>> {
        return Single
            .fromCallable(Callable { tokenEntityDao.getAll() })
            .subscribeOn(Schedulers.io())
            .map(Function { t: List<TokenEntity> ->
                if (t.isNotEmpty()) t[0]
                else {
                    // An empty table is logged as a failed api event, and the thrown Throwable
                    // skips the refresh; the outer onErrorReturn turns it into ("", -1).
                    val params = Bundle()
                    params.putString("caller", "fetchNewTokens")
                    params.putString("message", "token listesi bos")
                    logger.trackStatefulEvent(
                        "api",
                        params,
                        ResultState.Failed
                    )
                    throw Throwable()
                }
            })
            .flatMap(Function { entity: TokenEntity ->
                val ts = System.currentTimeMillis()
                // ts is taken before the request is made, and both the success and the failure
                // event report the time since then as duration.
                val req =
                    authApiService.refreshToken(
                        String.format("Bearer %s", entity.accessToken),
                        RefreshTokenModel(entity.refreshToken)
                    )
                req
                    .doOnSuccess(Consumer<TokenModel> {
                        // Logging and saving happen before the map step, so the new tokens are
                        // stored before the subscriber sees them; the code is recorded as 200
                        // without reading it from the response.
                        val params = Bundle()
                        params.putString("item_name", "refresh_token")
                        params.putLong("duration", (System.currentTimeMillis() - ts))
                        params.putBoolean("is_success", true)
                        params.putString("http_code", 200.toString())
                        logger.trackEvent("api_request", params)

                        tokenEntityDao.save(
                            TokenEntity(
                                accessToken = it.bearerToken,
                                refreshToken = it.refreshToken,
                                accessTokenExpiresAt = it.bearerTokenExpiresAt,
                                refreshTokenExpiresAt = it.refreshTokenExpiresAt
                            )
                        )
                    }).map(Function { it: TokenModel ->
                        BearerTokenMapper.map(
                            it
                        )
                    }).onErrorReturn(Function { t: Throwable ->
                        if (t is HttpException) {
                            // Only HTTP failures are logged, with the server's status code; any
                            // other error here, including one thrown by save, becomes ("", -1)
                            // without an event.
                            val params = Bundle()
                            params.putString("item_name", "refresh_token")
                            params.putLong("duration", (System.currentTimeMillis() - ts))
                            params.putBoolean("is_success", false)
                            params.putString("http_code", t.code().toString())
                            logger.trackEvent("api_request", params)
                            Pair("", (t as HttpException).code())
                        } else {
                            Pair("", -1)
                        }
                    })
            })
            .onErrorReturn(Function { t: Throwable ->
                ErrorResultMapper.map(
                    t
                )
            })
    }

    /**
     * Reports the first stored entity's access-token expiry, or -1 if no entity is stored.
     */
    override fun observeElapsed(): Single<Long> {
        return Single
            .fromCallable(Callable { tokenEntityDao.getAll() })
            .subscribeOn(Schedulers.io())
            .map(Function { t: List<TokenEntity> ->
                AccessTokenExpiryMapper.map(
                    t
                )
            })
    }

    /**
     * Works like observeElapsed, but for the refresh-token expiry.
     */
    override fun observeRemaining(): Single<Long> {
        return Single
            .fromCallable(Callable { tokenEntityDao.getAll() })
            .subscribeOn(Schedulers.io())
            .map(Function { t: List<TokenEntity> ->
                RefreshTokenExpiryMapper.map(
                    t
                )
            })
    }
}
