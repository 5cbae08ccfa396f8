/*
 * Decides whether the session's tokens are usable and publishes the verdict as a LiveData of
 * loading, error or success. checkTokens first sets Loading and then blocks on the expiry checks.
 * If both tokens have expired, it forces logout through the event bus. If only the access token
 * has expired, it starts an asynchronous fetch whose callbacks set the state later. A valid access
 * token yields success at once, and a background refresh also starts if it expires soon. Because
 * it sets LiveData.value directly, checkTokens must be called on the main thread.
 */
package com.evnetia.oynakazan.presentation.ui.auth

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.usecase.token.GetAccessToken
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpired
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpiresSoon
import com.evnetia.oynakazan.domain.usecase.token.IsRefreshTokenExpired
import com.evnetia.oynakazan.domain.eventbus.ForceLogoutEvent
import com.evnetia.oynakazan.presentation.model.UIResultState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class TokenRefreshGuardian(
        private val isAccessTokenExpired: IsAccessTokenExpired,
        private val isAccessTokenExpiresSoon: IsAccessTokenExpiresSoon,
        private val isRefreshTokenExpired: IsRefreshTokenExpired,
        private val fetchTokens: GetAccessToken,
        private val logger: AnalyticsTracker
) {

    /**
     * Holds the outcome of the last checkTokens call; it stays Loading while the asynchronous
     * fetch runs.
     */
    val tokenState = MutableLiveData<UIResultState<Boolean>>()

    fun checkTokens() {
        tokenState.value = UIResultState.Loading()
        try {
            // blockingGet holds the calling thread until the check emits; an error from it is
            // rethrown and handled by the catch below.
            if (isAccessTokenExpired.isExpired().blockingGet()) {            // access token is expires
                if (isRefreshTokenExpired.isExpired().blockingGet())         // refresh token is expires
                    EventBus.post(
                            ForceLogoutEvent()
                    ).also {
                        tokenState.value = UIResultState.Error()
                    }
                else {                                               // refresh token is not expires
                    // Only this branch returns with tokenState still Loading; for example, a fetch
                    // that emits a non-blank token later gives Success(true), and a blank one
                    // gives Success(false).
                    fetchTokens.fetchAccessToken()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                    onError = { exception ->
                                        logger.trackStatefulEvent(
                                                "refresh_token",
                                                Bundle().apply {
                                                    putString("exception", formatThrowable(exception))
                                                    putString("caller", "TokenRefreshGuardian->checkTokens")
                                                    putString("message", "Async Fetch Token")
                                                },
                                                ResultState.Cancelled
                                        )
                                        tokenState.value = UIResultState.Error()
                                    },
                                    onSuccess = { accessToken ->
                                        if (accessToken.isNullOrBlank())
                                            logger.trackStatefulEvent(
                                                    "refresh_token",
                                                    Bundle().apply {
                                                        // Reached only for a blank token, which is logged
                                                        // here but published as Success(false) below rather
                                                        // than as Error.
                                                        putString("exception", "accessToken: $accessToken")
                                                        putString("caller", "TokenRefreshGuardian->checkTokens")
                                                        putString("message", "Async Fetch Token")
                                                    },
                                                    ResultState.Cancelled
                                            )
                                        tokenState.value = UIResultState.Success(accessToken.isNotBlank())
                                    }
                            )
                }
            } else {
                if (isAccessTokenExpiresSoon.isExpiresSoon().blockingGet())  // access token expires soon, try to get new tokens
                    // Success is published at once because the current token is still valid; the
                    // refresh result is not observed here.
                    fetchTokens.fetchAccessToken().subscribe().also { tokenState.value = UIResultState.Success(true) }
                else                                               // access token not expires soon
                    tokenState.value = UIResultState.Success(true)
            }
        } catch (exception: Exception) {
            // Catches failures of the blocking checks or of posting the event; errors from the
            // asynchronous fetch arrive in its onError callback instead.
            logger.trackStatefulEvent(
                    "refresh_token",
                    Bundle().apply {
                        putString("exception", formatThrowable(exception))
                        putString("caller", "TokenRefreshGuardian->checkTokens")
                    },
                    ResultState.Cancelled
            )
            tokenState.value = UIResultState.Error()
        }
    }
}
