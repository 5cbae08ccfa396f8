/*
 * Sends every request first, then reacts to its status. A 4xx from the token refresh endpoint
 * forces a logout. A 401 from any other address starts up to two refresh attempts through the
 * StatsRepository and a retry with the new bearer token. Any status other than 200 or 401 is
 * logged by address and code. Failures go to the AnalyticsTracker, and logouts go out as a
 * ForceLogoutEvent on the EventBus.
 */
package com.evnetia.oynakazan.data.datasource.ably

import android.os.Bundle
import com.evnetia.oynakazan.data.entity.ANALYTICS_API_REQUEST_REFRESH_TOKEN
import com.evnetia.oynakazan.data.entity.LOG_EVENT_API
import com.evnetia.oynakazan.data.lastTwoSegments
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.eventbus.ForceLogoutEvent
import com.evnetia.oynakazan.domain.repository.StatsRepository
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class TokenRefreshInterceptor(
        private val refreshTokenRepository: StatsRepository,
        private val logger : AnalyticsTracker
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response? {
        // The request always goes out before any check, so every branch below works on an already
        // received response.
        val response = chain?.proceed(chain.request())
        val request=chain?.request()

        val url = request?.url()?.url()?.toString()


        // Refresh token isteğinin sonucunu kontrol et
        if (url?.contains("/auth/refreshToken") == true) {

            // Returning for every 4xx, 401 included, keeps a failed refresh call away from the 401
            // block, which would otherwise start yet another refresh.
            if (response?.code() in 400..499) {
                val bundle=Bundle()
                bundle.putString("response_code",response?.code()?.toString() ?: "")
                bundle.putString("message","auth/refreshToken servisi ${response?.code()} kod dondu ve ForceLogout gerceklesti!")
                logger.trackStatefulEvent(ANALYTICS_API_REQUEST_REFRESH_TOKEN,bundle, ResultState.Failed)

                EventBus.post(ForceLogoutEvent())
                return response
            }
        }


        if (response?.code() == 401) {
            // In each result, first is the new token, as written into the Authorization header
            // below, and second is the HTTP status of the refresh call.
            val refreshSingle = refreshTokenRepository.observeScores()
            // At most two passes. A blank token or a non-200 status logs and tries again, so two
            // results like ("", 500) end the loop and the original 401 is returned.
            for(i in 0..1) {
                val refreshResult = refreshSingle.blockingGet()

                if (refreshResult.second in 400..499) {
                    val bundle=Bundle()
                    bundle.putString("message","${url} servisi 401 kod dondu ve refreshToken istek atildi, o da ${refreshResult.second} dondu. ForceLogout yapildi!!")
                    logger.trackStatefulEvent(ANALYTICS_API_REQUEST_REFRESH_TOKEN,bundle, ResultState.Failed)
                    EventBus.post(ForceLogoutEvent())
                    // After a forced logout the loop stops and the original 401 response still
                    // goes back to the caller.
                    break
                }
                if (refreshResult.first.isBlank() || refreshResult.second != 200) {
                    val bundle=Bundle()
                    bundle.putString("message","${url} servisi 401 kod dondu ve refreshToken istek atildi, o da ${refreshResult.second} dondu!")
                    logger.trackStatefulEvent(ANALYTICS_API_REQUEST_REFRESH_TOKEN,bundle, ResultState.Failed)
                    continue
                }

                if (request != null) {
                    val authorizedRequest= request.newBuilder()
                        .header("Authorization",String.format("Bearer %s", refreshResult.first))
                        .build()
                    // The first response is closed before proceeding again, so its body and
                    // connection are released before the retried call.
                    response?.close()
                    return chain!!.proceed(authorizedRequest)
                }
                break
            }

        } else if (response?.code() == 200) {
            // Successful responses are returned without logging
        } else {
            // Only the address and the status are logged: the bodies carry SMS codes, bank details
            // and personal data.
            val bundle=Bundle()
            bundle.putString("message","URL: ${lastTwoSegments(url)}, RESPONSE_CODE: ${response?.code()}")
            logger.trackStatefulEvent(LOG_EVENT_API,bundle,ResultState.Empty)

        }


        return response
    }
}
