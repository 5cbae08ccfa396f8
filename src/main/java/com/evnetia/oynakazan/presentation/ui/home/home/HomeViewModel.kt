/*
 * Loads home data through the use case and maps each emission to a UI state published on the main
 * thread. On success it copies profile and contest fields into public properties.
 * updateCanJoinContest and isWithinJoinWindow compare device time plus serverTimeOffset against
 * nextContest, so their results depend on loadHome having set those fields first. Failures go to
 * the analytics tracker and are published as an Error state. Subscriptions live in a composite
 * disposable that onCleared releases.
 */
package com.evnetia.oynakazan.presentation.ui.home.home

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnetia.oynakazan.data.environment.EnvironmentConfig
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.home.HomeUseCase
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class HomeViewModel(
    private val uiResultStateMapper: UIResultStateMapper,
    private val fetchHome: HomeUseCase,
    private val logger: AnalyticsTracker
) : ViewModel(),
    ErrorMapper {

    private val _uiState = MutableLiveData<UIResultState<HomeDataResponseModel>>()
    val uiState: LiveData<UIResultState<HomeDataResponseModel>> = _uiState

    val profileWildcards = MutableLiveData<HomeDataModel.HomeProfileModel.ProfileWildcards>()

    var homeLoaded = false
    var autoJoinAttempted = false
    var pendingPayment = false
    var nextContest: HomeDataModel.NextContestModel? = null
    var canJoinContest = false
        /**
         * Only updateCanJoinContest writes this flag, so callers must invoke it to refresh the
         * value as time passes.
         */
        private set
    var appOutdated = false
    var referrerCode: String? = null
    var serverTimeOffset: Long = 0L
    var pendingPaymentAmount: String = "0"

    /**
     * This is lazy, so onCleared creates it even when loadHome never ran, and disposes it right
     * away.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }

    fun loadHome() {
        fetchHome.fetchHome()
            .map { uiResultStateMapper.mapFromResponseState(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { data ->
                    if (data is UIResultState.Success) {
                        homeLoaded = true
                        profileWildcards.value = data.data.homeData.profile.wildCards
                        referrerCode = data.data.homeData.profile.referralUser
                        pendingPaymentAmount = data.data.homeData.profile.pendingPayment
                        nextContest = data.data.homeData.nextContest
                        // The server minimum version is compared with 48: "49" gives true and "48"
                        // gives false.
                        appOutdated = 48 < data.data.minAppVersion.toInt()
                        // A missing offset falls back to 0, which leaves the device clock
                        // uncorrected.
                        serverTimeOffset = data.data.homeData.globals.serverTimeOffset ?: 0L
                        // Runs after nextContest and serverTimeOffset are assigned, because it
                        // reads both.
                        updateCanJoinContest()
                    }
                    _uiState.value = data
                },
                onError = {
                    val bundle = Bundle()
                    bundle.putString("exception", formatThrowable(it))
                    bundle.putString("caller", "HomeViewModel->getHome")
                    logger.trackStatefulEvent("view_model", bundle, ResultState.Cancelled)
                    _uiState.value = UIResultState.Error(it.translateError())
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Updates canJoinContest flag based on current time vs contest schedule + server time offset.
     *
     * Production:
     *   canJoin when: canJoinAfter <= now < contest_time + 2h
     * Non-production:
     *   canJoin when: now >= canJoinAfter (no upper limit)
     */
    fun updateCanJoinContest() {
        val isProduction = EnvironmentConfig.resolveEnvironment().equals("production", ignoreCase = true)
        canJoinContest = if (isProduction) {
            // Contest times are in seconds and are scaled to milliseconds. For example, time =
            // 1000 gives an exclusive upper bound of 1,000,000 + 7,200,000 ms. A null nextContest
            // yields false.
            nextContest?.let { next ->
                System.currentTimeMillis() + serverTimeOffset >= next.canJoinAfter * 1000L &&
                    System.currentTimeMillis() + serverTimeOffset < next.time * 1000L + (2 * 60 * 60 * 1000)
            } ?: false
        } else {
            nextContest?.let { next ->
                System.currentTimeMillis() + serverTimeOffset >= next.canJoinAfter * 1000L
            } ?: false
        }
    }

    /**
     * Uses the same lower bound as the production check but closes 30 minutes after contest time.
     * It ignores the environment and stores nothing.
     */
    fun isWithinJoinWindow(): Boolean {
        return nextContest?.let { next ->
            System.currentTimeMillis() + serverTimeOffset >= next.canJoinAfter * 1000L &&
                System.currentTimeMillis() + serverTimeOffset < next.time * 1000L + (30 * 60 * 1000)
        } ?: false
    }

    /**
     * Disposing cancels the loadHome subscription, so its callbacks stop writing LiveData after
     * the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
