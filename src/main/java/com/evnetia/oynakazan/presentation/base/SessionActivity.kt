/*
 * Signs the user out whenever a force-logout event arrives while the activity is started, then
 * starts the intent from createIntent(true) and finishes this activity. Subscriptions sit in a
 * container made in onStart and disposed in onStop, so they are active only between the two.
 */
package com.evnetia.oynakazan.presentation.base

import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.eventbus.ForceLogoutEvent
import com.evnetia.oynakazan.presentation.ui.auth.AuthViewModel
import com.evnetia.oynakazan.presentation.ui.enterance.activity.createIntent
import com.evnetia.oynakazan.presentation.ui.startActivityThenFinish
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * This class should be extended for force logout event listening purpose,
 * Forces user to logout when force logout event fired
 */
open class SessionActivity: ScopedActivity() {

    protected var disposables: CompositeDisposable? = null
        private set

    private val authViewModel: AuthViewModel by viewModel()

    override fun onStart() {
        super.onStart()
        // Made fresh on each start, since a disposed container cannot hold new subscriptions.
        disposables = CompositeDisposable()
        subscribeEvents()
    }

    override fun onStop() {
        super.onStop()
        if(disposables != null && !disposables?.isDisposed!!) {
            disposables?.dispose()
        }
    }

    /**
     * Runs once per onStart; subclasses that override it should call super to keep force-logout
     * handling.
     */
    protected open fun subscribeEvents() {
        observeForceLogout()
    }

    private fun observeForceLogout() {
        // Each event triggers a sign-out through flatMapSingle. An error ends the subscription
        // silently until the next onStart.
        EventBus.observe(ForceLogoutEvent::class.java)
                .flatMapSingle { authViewModel.signOutAsync() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            startActivityThenFinish(createIntent(true), true)
                        },
                        onError = {
                            // errors are ignored
                        }
                )
                .addTo(disposables!!)
    }
}
