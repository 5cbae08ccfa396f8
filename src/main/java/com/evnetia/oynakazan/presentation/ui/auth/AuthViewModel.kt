/*
 * Runs the sign-out use case and reports its outcome to the UI through a Boolean LiveData, logging
 * failures to the analytics tracker. signOut subscribes itself and keeps the subscription in a
 * composite disposable that is disposed when the ViewModel is cleared. signOutAsync instead hands
 * the raw Single to the caller.
 */
package com.evnetia.oynakazan.presentation.ui.auth

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.auth.SignOutUseCase
import com.evnetia.oynakazan.presentation.common.ViewModelContract
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class AuthViewModel(
        private val signOutLocal: SignOutUseCase,
        private val logger: AnalyticsTracker
) : ViewModel(), ViewModelContract {

    private val compositeDisposable by lazy { CompositeDisposable() }

    /**
     * Holds false when the use case errors and otherwise the emitted value; it stays unset until
     * the first sign-out completes.
     */
    private val signOutState = MutableLiveData<Boolean>()
    val signOutStateLive: LiveData<Boolean> = signOutState

    fun signOut() {
        // Only the callbacks move to the main thread, as setting LiveData.value requires; the
        // thread the use case runs on is left to its Single.
        signOutLocal.signOut()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { exception ->
                            logger.trackStatefulEvent(
                                    "view_model",
                                    Bundle().apply {
                                        putString("exception", formatThrowable(exception))
                                        putString("caller", "AuthViewModel->signOut")
                                    },
                                    ResultState.Cancelled
                            )
                            signOutState.value = false
                        },
                        onSuccess = { isSuccess ->
                            if (isSuccess != true) {
                                // Only an emission other than true is logged; it is still
                                // published unchanged below.
                                logger.trackStatefulEvent(
                                        "sign_out",
                                        Bundle().apply {
                                            putString("data", "success: $isSuccess")
                                            putString("caller", "AuthViewModel->signOut")
                                        },
                                        ResultState.Cancelled
                                )
                            }
                            signOutState.value = isSuccess
                        }
                )
                .addTo(compositeDisposable)
    }

    /**
     * Returns the use case's Single unsubscribed, with no main-thread switch, logging or LiveData
     * update, so the caller must subscribe and dispose it.
     */
    fun signOutAsync(): Single<Boolean> = signOutLocal.signOut()

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels a sign-out still in flight, so its callbacks cannot write the LiveData
        // after clearing.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
    }
}
