/*
 * Fetches the server time from TimeApi on the io scheduler and reduces the result to one Long.
 * Only the first list element is used, and an empty list becomes 0. Each notification is logged
 * with the timer, and an upstream error is turned into 0 with a Cancelled state. The last step
 * makes a Single that defaults to 0 if nothing was emitted.
 */
package com.evnetia.oynakazan.data.repository

import android.os.Bundle

import com.evnetia.oynakazan.data.datasource.ably.TimeApi
import com.evnetia.oynakazan.data.rx.ApiLogHelper
import com.evnetia.oynakazan.data.rx.ElapsedTimer
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.repository.TickRepository

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AblyDataRepository(
    private val ablyApiService: TimeApi,
    private val logger: AnalyticsTracker
) : TickRepository {
    // Emits the server time, falling back to 0 when it is missing or the request fails
    override fun fetchServerTime(): Single<Long> {
        val op = "web_socket"
        val timer = ElapsedTimer()
        return ablyApiService.fetchServerTime()
            .subscribeOn(Schedulers.io())
            .map {
                // For example, [5000, 6000] yields 5000; a first element of 0 is logged as Failed
                // but is still returned.
                if (it.isNotEmpty()) {
                    val time = it[0]
                    if (time == 0L) {
                        logger.trackStateChange(op, "ServerTime return value is 0", ResultState.Failed)
                    }
                    time
                } else {
                    logger.trackStateChange(op, "ServerTime return value is empty list", ResultState.Failed)
                    // The empty case also sends a socket_time_empty event with a count of 1.
                    val bundle = Bundle().apply {
                        this.putInt("count", 1)
                    }
                    logger.trackEvent("socket_time_empty", bundle)
                    0L
                }
            }
            .doOnEach { notification ->
                ApiLogHelper.logApiRequest(notification, logger, timer, "ably_server_time", false)
            }
            .onErrorReturn {
                // onErrorReturn sits after doOnEach, so the error is passed to logApiRequest first
                // and then replaced with 0 here.
                val bundle = Bundle()
                bundle.putString("exception", formatThrowable(it))
                bundle.putString("caller", "AblyDataRepository->getServerTime")
                logger.trackStatefulEvent(op, bundle, ResultState.Cancelled)
                0L
            }
            .single(0L)
    }
}
