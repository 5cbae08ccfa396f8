/*
 * Loads the current user's profile, or a fallback, and then follows the leaderboard stream with
 * that one profile. Each Success emission fills the public fields: own-rank summaries for the
 * weekly and all-time boards and the ranked lists for both. The result LiveData carries only a
 * Boolean state, so observers read the fields after a Success arrives. Other states pass through
 * retyped. An error that ends the chain is logged to analytics and posted as a translated Error.
 * Subscriptions are collected in compositeDisposable and disposed in onCleared.
 */
package com.evnetia.oynakazan.presentation.ui.home.leaderboard

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.leaderboard.LeaderboardUseCase
import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.presentation.model.SiralamaProfileModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.model.mapToViewModel
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

class LeaderboardViewModel(private val uiResultStateMapper: UIResultStateMapper,
                           private val fetchLeaderboard: LeaderboardUseCase,
                           private val requestMyProfileLocalImmediate: ProfileFallbackUseCase,
                           private val logger: AnalyticsTracker) : ViewModel(), ErrorMapper {

    /**
     * Created lazily on first use, by loadLeaderboard or onCleared.
     */
    private val compositeDisposable by lazy {
        CompositeDisposable()
    }


    private val mutableResult = MutableLiveData<UIResultState<Boolean>>()

    /**
     * Observers get a read-only view, and only this class posts values.
     */
    val result: LiveData<UIResultState<Boolean>> = mutableResult

    /**
     * This flag becomes true on the first Success and is never reset here.
     */
    var profileLoaded = false

    /**
     * These stay null until the first Success. They are rebuilt on each later one.
     */
    var weeklyProfile: SiralamaProfileModel? = null
    var allTimeProfile: SiralamaProfileModel? = null

    /**
     * Each Success replaces these lists instead of mutating them.
     */
    var weeklyItems = mutableListOf<SiralamaProfileModel>()
    var allTimeItems = mutableListOf<SiralamaProfileModel>()

    /**
     * Each call adds a separate subscription to compositeDisposable. Earlier subscriptions stay
     * active until onCleared.
     */
    fun loadLeaderboard() {
        // The profile is fetched once, and every later leaderboard emission is mapped with that
        // same profile.
        requestMyProfileLocalImmediate.fetchProfileOrFallback().flatMapObservable { profile ->
            fetchLeaderboard.fetchLeaderboard()
                .map {
                    uiResultStateMapper.mapFromResponseState(it)
                }
                .map {
                    when (it) {
                        is UIResultState.Success -> {

                            // These fields are written inside map, before observeOn. They change
                            // on the upstream thread, ahead of the Success being posted on the
                            // main thread.
                            profileLoaded = true

                            // A rank that doesn't parse becomes -1. For example, "12" gives 12 and
                            // "n/a" gives -1.
                            val weeklyRank = if (it.data.weeklyOrder.toIntOrNull() != null)
                                it.data.weeklyOrder.toInt() else -1

                            // Both summaries share totalEarning and currency. Only the rank
                            // differs.
                            weeklyProfile = SiralamaProfileModel(profile.userName,
                                profile.avatar,
                                weeklyRank,
                                it.data.totalEarning,
                                it.data.currency)

                            val allTimeRank = if (it.data.allTimeOrder.toIntOrNull() != null)
                                it.data.allTimeOrder.toInt() else -1

                            allTimeProfile = SiralamaProfileModel(profile.userName,
                                profile.avatar,
                                allTimeRank,
                                it.data.totalEarning,
                                it.data.currency)

                            // Ranks are 1-based positions in the response list, not values sent by
                            // the server. The user's name is passed along with each entry.
                            weeklyItems = it.data.weekly.mapIndexed { index, leaderboardUser ->
                                leaderboardUser.mapToViewModel(index + 1, profile.userName)
                            }.toMutableList()

                            // Lists longer than three entries get a blank trailing row
                            if (weeklyItems.size > 3) {
                                // With 4 users this list becomes 5 items. With exactly 3 it stays
                                // at 3.
                                weeklyItems.add(SiralamaProfileModel(
                                    "",
                                    "",
                                    0,
                                    "",
                                    "",
                                    false,
                                    true))
                            }

                            // The all-time list is built like the weekly one, numbered 1, 2, 3… in
                            // response order.
                            allTimeItems = it.data.allTime.mapIndexed { index, leaderboardUser ->
                                leaderboardUser.mapToViewModel(index + 1, profile.userName)
                            }.toMutableList()

                            if (allTimeItems.size > 3) {
                                allTimeItems.add(SiralamaProfileModel(
                                        "",
                                        "",
                                        0,
                                        "",
                                        "",
                                        false,
                                        true))
                            }

                            // The Success carries only true. The data itself is in the fields set
                            // above.
                            UIResultState.Success(true)
                        }

                        is UIResultState.Loading -> {
                            // A new instance is needed because the type parameter changes from the
                            // response type to Boolean.
                            UIResultState.Loading<Boolean>()
                        }

                        is UIResultState.Empty -> {
                            UIResultState.Empty<Boolean>()
                        }

                        is UIResultState.Error -> {
                            // Errors emitted as states pass through untranslated and unlogged.
                            // Only an error that terminates the stream reaches onError, which logs
                            // and translates it.
                            UIResultState.Error<Boolean>(it.throwable)
                        }
                    }
                }
        }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            mutableResult.value = it
                        },
                        onError = {
                            val bundle = Bundle()
                            bundle.putString("exception", formatThrowable(it))
                            bundle.putString("caller", "LeaderboardViewModel->getLeaderboard")
                            logger.trackStatefulEvent("view_model", bundle, ResultState.Cancelled)
                            mutableResult.value = UIResultState.Error(it.translateError())
                        }
                ).addTo(compositeDisposable)
    }

    /**
     * Disposing stops pending subscriptions from posting to mutableResult after the ViewModel is
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        // The check skips disposing a container that is already disposed.
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
    }
}
