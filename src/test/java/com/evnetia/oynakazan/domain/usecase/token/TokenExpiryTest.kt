/*
 * Tests the three token-expiry use cases against a StatsRepository written inline. Its
 * observeElapsed supplies the access token's expiry and observeRemaining the refresh token's, both
 * in seconds. Each use case is given the repository and a tracker that does nothing, and its
 * answer is read from a Single with blockingGet. Each case puts the checked expiry either at the
 * edge of the comparison or two seconds beyond it.
 */
package com.evnetia.oynakazan.domain.usecase.token

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import io.reactivex.Single
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

/**
 * Expiries are stored in seconds and compared as `expiresAt * 1000 <= now (+ 3 days)`.
 * "now" is floored to the second (at or past the edge); "+ 2" is safely past it.
 * The other source always holds the opposite answer, so reading the wrong one fails too.
 */
class TokenExpiryTest {
    /**
     * Every tracker call returns null and has no effect, so any logging inside the use cases
     * cannot change the results.
     */
    private val logger = Proxy.newProxyInstance(AnalyticsTracker::class.java.classLoader,
        arrayOf(AnalyticsTracker::class.java)) { _, _, _ -> null } as AnalyticsTracker
    /**
     * Three days in milliseconds: 3 × 24 × 3600 × 1000 = 259200000.
     */
    private val threeDays = 259200000L

    /**
     * Flooring drops up to 999 ms, so nowSeconds() * 1000 is never later than the current time,
     * and the use case's <= then counts it as expired.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000
    private fun far() = nowSeconds() + 365L * 24 * 3600

    private fun repo(elapsed: Long, remaining: Long) = object : StatsRepository {
        // Scores should never be read by these use cases; if one were, the error would fail the
        // test.
        override fun observeScores(): Single<Pair<String, Int>> = Single.error(UnsupportedOperationException())
        override fun observeElapsed(): Single<Long> = Single.just(elapsed)
        override fun observeRemaining(): Single<Long> = Single.just(remaining)
    }

    @Test fun accessTokenExpiredAtNow() {
        assertTrue(IsAccessTokenExpired(repo(nowSeconds(), far()), logger).isExpired().blockingGet())
    }

    @Test fun accessTokenValidJustAfterNow() {
        // Example: (s + 2) * 1000 is between 1001 and 2000 ms past the current time, where s is
        // the floored second, so the comparison stays false even if the clock moves on before the
        // check runs.
        assertFalse(IsAccessTokenExpired(repo(nowSeconds() + 2, 0), logger).isExpired().blockingGet())
    }

    @Test fun refreshTokenExpiredAtNow() {
        assertTrue(IsRefreshTokenExpired(repo(far(), nowSeconds()), logger).isExpired().blockingGet())
    }

    @Test fun refreshTokenValidJustAfterNow() {
        assertFalse(IsRefreshTokenExpired(repo(0, nowSeconds() + 2), logger).isExpired().blockingGet())
    }

    @Test fun accessTokenExpiresSoonAtThreeDays() {
        // Floored from milliseconds, so edge * 1000 is at or just before now plus three days; a
        // moment later it is strictly before, and the <= comparison counts it as expiring soon.
        val edge = (System.currentTimeMillis() + threeDays) / 1000
        assertTrue(IsAccessTokenExpiresSoon(repo(edge, far()), logger).isExpiresSoon().blockingGet())
    }

    @Test fun accessTokenNotExpiringSoonJustAfterThreeDays() {
        val edge = (System.currentTimeMillis() + threeDays) / 1000
        // Two seconds past the edge stays later than now plus three days, even if the clock moves
        // on before the check.
        assertFalse(IsAccessTokenExpiresSoon(repo(edge + 2, 0), logger).isExpiresSoon().blockingGet())
    }
}
