/*
 * Computes the offset between Ably's server time and the local clock on the IO scheduler, paired
 * with a flag that tells whether the value came from Ably. The time is read inside flatMap, and
 * map logs it and derives the offset. An error from either step is logged as an analytics event
 * and becomes (0, false). A server time of 0 instead yields (0, true), so callers can tell the two
 * zero cases apart by the flag.
 */
package com.evnetia.oynakazan.domain.time

import android.os.Bundle
import com.evnetia.oynakazan.data.realtime.ConnectionManager
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Fetches the server time offset from Ably
 */
class ServerTimeOffsetFetcher(
    private val ablyRealTimeConnection: ConnectionManager,
    private val logger: AnalyticsTracker,
) {

    fun fetchServerTimeOffset(): Single<Pair<Long, Boolean>> {
        val requestSentAt = System.currentTimeMillis()
        // The seed pair is discarded; it only starts the chain so that getTime runs on the IO
        // thread inside flatMap.
        return Single.just(0L to false)
            .subscribeOn(Schedulers.io())
            .flatMap {
                // True if it is from Ably
                Single.just(ablyRealTimeConnection.getTime() to true)
            }.map { (serverTime: Long, isAbly: Boolean) ->
                logger.trackStateChange(
                    "web_socket",
                    "serverTimeAbly: $serverTime;" +
                            " requestSentAt: $requestSentAt, responseAt: ${System.currentTimeMillis()}",
                    ResultState.Empty,
                )
                // A zero server time passes through unchanged with the Ably flag and is not turned
                // into an offset.
                if (serverTime == 0L) serverTime to isAbly
                else {
                    // Offset is server time minus the round-trip midpoint: sent at 2000, done at
                    // 2400, server time 9000 gives 9000 - 2200 = 6800.
                    serverTime - (requestSentAt +
                            (System.currentTimeMillis() - requestSentAt) / 2) to isAbly
                }
            }.onErrorReturn { e ->
                val bundle = Bundle()
                bundle.putString(
                    "exception",
                    formatThrowable(e)
                )
                bundle.putString("caller", "FetchServerTimeOffsetAbly")
                logger.trackStatefulEvent(
                    "web_socket",
                    bundle,
                    ResultState.Cancelled,
                )
                // The fallback reports a zero offset with the flag false.
                0L to false
            }
    }
}
