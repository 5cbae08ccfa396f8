/*
 * Turns the repository's server time into an offset from the local clock and logs each response
 * with its send and receive times.
 */
package com.evnetia.oynakazan.domain.time

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.repository.TickRepository
import io.reactivex.Single

class ServerTimeFetcher(
    private val ablyRepository: TickRepository,
    private val logger: AnalyticsTracker,
) {

    fun fetchServerTime(): Single<Long> {
        // This is read when the method is called, not on subscription, so any wait before
        // subscribing widens the measured round trip.
        val requestSentAt = System.currentTimeMillis()
        return ablyRepository.fetchServerTime().map { serverTime ->
            logger.trackStateChange(
                "web_socket",
                "serverTime: $serverTime; requestSentAt: $requestSentAt, responseAt: ${System.currentTimeMillis()}",
                ResultState.Empty,
            )
            // Disregard request and response times from arrival time of the serverTime object
            if (serverTime == 0L) 0L
            else {
                // Subtracts the round-trip midpoint: sent at 1000, received at 1200, server time
                // 5000 gives 5000 - 1100 = 3900; a server time of 0 is returned as 0.
                serverTime - (requestSentAt +
                        (System.currentTimeMillis() - requestSentAt) / 2)
            }
        }
    }
}
