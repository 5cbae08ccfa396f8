/*
 * Produces leaderboard response states for a verified user. The flag is checked first, then the
 * access token is read, and LeaderboardRepository is called with a bearer header. Each result is
 * normalised by LeaderboardResponseMapper, and any stream error is logged and turned into a
 * ResponseState.Error item before distinctResponseUntilChanged.
 */
package com.evnetia.oynakazan.domain.leaderboard

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.LeaderboardResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.LeaderboardRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable
import io.reactivex.functions.Function

class LeaderboardUseCase(
    private val authRepository: AuthRepository,
    private val leaderboardRepository: LeaderboardRepository,
    private val logger: AnalyticsTracker
) {

    fun fetchLeaderboard(): Observable<ResponseState<LeaderboardResponseModel>> {
        return authRepository.observeVerified()
            .toObservable()
            .flatMap { isLoggedIn ->
                if (isLoggedIn) {
                    authRepository.observeToken()
                        .toObservable()
                } else {
                    // When not verified, StringErrorException is raised, and neither the token
                    // lookup nor the request takes place.
                    Observable.error(StringErrorException())
                }
            }
            .flatMap {
                // A blank token is reported as a local_storage event and emitted as an Error
                // state. This keeps the chain alive instead of terminating it.
                if (it.isBlank()) {
                    logger.trackStatefulEvent(
                        "local_storage",
                        Bundle().apply {
                            putString("caller", "FetchLeaderboard")
                            putString("message", "AccessToken Empty Somehow")
                        },
                        ResultState.Cancelled
                    )

                    Observable.just(
                        ResponseState.Error(
                            Throwable("AccessToken Empty Somehow")
                        )
                    )
                } else {
                    // Only the bearer header is sent, with the token inserted after "Bearer " by
                    // String.format.
                    leaderboardRepository.fetchLeaderboard(
                        "Bearer %s".format(it)
                    )
                }
            }
            .flatMap(LeaderboardResponseMapper)
            .onErrorReturn { throwable ->
                logger.trackStatefulEvent(
                    "use_case",
                    Bundle().apply {
                        // The caller name comes from the runtime class's simple name.
                        putString("caller", this@LeaderboardUseCase::class.java.simpleName)
                        putString("exception", formatThrowable(throwable))
                    },
                    ResultState.Cancelled
                )
                // onErrorReturn emits this item and then completes the stream, so later verified
                // values are no longer observed.
                ResponseState.Error(throwable)
            }
            .distinctResponseUntilChanged()
    }

    companion object LeaderboardResponseMapper : Function<ResponseState<LeaderboardResponseModel>, Observable<ResponseState<LeaderboardResponseModel>>> {
        override fun apply(t: ResponseState<LeaderboardResponseModel>): Observable<ResponseState<LeaderboardResponseModel>> {
            // A repository Error has its throwable rewrapped by wrapIoException. Any other state
            // is replaced by the Observable from dispatchLoadingEmptySuccessObservable.
            return if (t is ResponseState.Error) {
                Observable.just(ResponseState.Error(t.throwable.wrapIoException()))
            } else {
                t.dispatchLoadingEmptySuccessObservable()
            }
        }
    }
}
