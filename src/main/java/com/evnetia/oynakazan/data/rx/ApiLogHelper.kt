/*
 * Turns one RxJava Notification from an API call into an api_request analytics event. The event
 * holds the API name, the time elapsed on the given ElapsedTimer, a success flag and an HTTP code.
 * Completion notifications, and errors that are not HttpException, log nothing.
 */
package com.evnetia.oynakazan.data.rx

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.ResponseState
import io.reactivex.Notification
import retrofit2.HttpException

object ApiLogHelper {
    fun <T> logApiRequest(notification: Notification<T>, logger: AnalyticsTracker, logDurationCalculator: ElapsedTimer, apiName: String, checkBody: Boolean = true) {

        if (notification.isOnError) {

            notification.error?.also {
                // Only HTTP status failures are logged, with the status read from the exception;
                // network or parsing errors are dropped here.
                if (it is HttpException) {
                    val params = Bundle()
                    params.putString("item_name", apiName)
                    params.putLong("duration", logDurationCalculator.getElapsedMillis())
                    params.putBoolean("is_success", false)
                    params.putString("http_code", it.code().toString())
                    logger.trackEvent("api_request", params)
                }
            }

        } else if (notification.isOnNext) {

            if (checkBody) {
                notification.value?.also {
                    // With checkBody set, a value that is not ResponseState.Success returns early
                    // without logging.
                    it as? ResponseState.Success<*> ?: return
                    val params = Bundle()
                    params.putString("item_name", apiName)
                    params.putLong("duration", logDurationCalculator.getElapsedMillis())
                    params.putBoolean("is_success", true)
                    // The code is always 200 on success; it is not read from the response.
                    params.putString("http_code", 200.toString())
                    logger.trackEvent("api_request", params)
                }
            } else {
                val params = Bundle()
                params.putString("item_name", apiName)
                params.putLong("duration", logDurationCalculator.getElapsedMillis())
                params.putBoolean("is_success", true)
                params.putString("http_code", 200.toString())
                logger.trackEvent("api_request", params)

            }
        }
    }
}
