/*
 * Turns the stored verification flag and access token into a stream of home-screen response
 * states. Data moves in this order: verified flag, token, fetchHomeData with a bearer header,
 * HomeResponseMapper, onErrorReturn, and last distinctResponseUntilChanged. Nothing runs until the
 * returned Observable is subscribed.
 */
package com.evnetia.oynakazan.domain.home

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.HomeRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable
import io.reactivex.functions.Function

class HomeUseCase(
    private val authRepository: AuthRepository,
    private val homeRepository: HomeRepository,
    private val logger: AnalyticsTracker
) {

    /**
     * Each value from the verified source starts its own token lookup, and each token starts its
     * own request. flatMap merges their results as they arrive, so their order is not guaranteed.
     */
    fun fetchHome(): Observable<ResponseState<HomeDataResponseModel>> {
        return authRepository.observeVerified()
            .toObservable()
            .flatMap { isLoggedIn ->
                if (isLoggedIn) {
                    authRepository.observeToken()
                        .toObservable()
                } else {
                    // A false verified value ends the chain with an error. The onErrorReturn below
                    // logs it, emits it as an Error state and then completes the stream.
                    Observable.error(StringErrorException())
                }
            }
            .flatMap {
                // A blank token emits an Error state instead of failing. The stream stays open,
                // and the state still passes through HomeResponseMapper.
                if (it.isBlank()) {
                    logger.trackStatefulEvent(
                        "local_storage",
                        Bundle().apply {
                            putString("caller", "FetchHome")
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
                    // The header is the token placed after "Bearer " by String.format. The other
                    // two arguments are fixed strings passed through unchanged.
                    homeRepository.fetchHomeData(
                        "Bearer %s".format(it),
                        "Android",
                        48.toString()
                    )
                }
            }
            .flatMap(HomeResponseMapper)
            .onErrorReturn { throwable ->
                logger.trackStatefulEvent(
                    "use_case",
                    Bundle().apply {
                        putString("caller", this@HomeUseCase::class.java.simpleName)
                        putString("exception", formatThrowable(throwable))
                    },
                    ResultState.Cancelled
                )
                // Any throwable that gets this far, including StringErrorException, becomes an
                // Error state instead of ending the stream with an error.
                ResponseState.Error(throwable)
            }
            .distinctResponseUntilChanged()
    }

    companion object HomeResponseMapper : Function<ResponseState<HomeDataResponseModel>, Observable<ResponseState<HomeDataResponseModel>>> {
        override fun apply(t: ResponseState<HomeDataResponseModel>): Observable<ResponseState<HomeDataResponseModel>> {
            // An Error state has its throwable passed through wrapIoException. Any other state is
            // replaced by the Observable that dispatchLoadingEmptySuccessObservable returns for
            // it.
            return if (t is ResponseState.Error) {
                Observable.just(ResponseState.Error(t.throwable.wrapIoException()))
            } else {
                t.dispatchLoadingEmptySuccessObservable()
            }
        }
    }
}
