/*
 * Asks the contest repository to join the given contest for the signed-in user and streams the
 * outcome as response states. Verification is checked first, then the stored token is read and
 * sent as a Bearer header together with the contest id. Repository states pass through the private
 * mapper, which rewraps error throwables and dispatches the other states. Any error in the chain
 * is logged under "use_case" and turned into a final Error item, so callers handle failures as
 * data rather than through onError.
 */
package com.evnetia.oynakazan.domain.contest2

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ContestRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable
import io.reactivex.functions.Function

class JoinContestUseCase(
    private val authRepository: AuthRepository,
    private val contestRepository: ContestRepository,
    private val logger: AnalyticsTracker,
) {

    fun joinContest(contestId: String): Observable<ResponseState<ContestResponseModel>> {

        return authRepository.observeVerified()
            .flatMapObservable {
                // If the user is not verified, StringErrorException is raised here and never
                // reaches fetchContest; onErrorReturn later converts it into an Error item.
                if (it) {
                    authRepository.observeToken()
                        .toObservable()
                } else {
                    Observable.error(StringErrorException())
                }
            }
                .flatMap {
                    // An empty or whitespace-only token is logged under "local_storage" and
                    // emitted as an Error item instead of calling the repository; the mapper still
                    // wraps its throwable.
                    if(it.isBlank()) {
                        val error = Throwable("AccessToken Empty Somehow")
                        val bundle = Bundle().apply {
                            putString("caller", "JoinToContest")
                            putString("message", error.message)
                        }
                        logger.trackStatefulEvent("local_storage",
                                bundle, ResultState.Cancelled)
                        Observable.just(ResponseState.Error(error))
                    } else {
                        // With a token "xyz", fetchContest receives "Bearer xyz".
                        val token = String.format("Bearer %s", it)
                        contestRepository.fetchContest(token = token, contestId = contestId)
                    }
                }
            .flatMap(JoinContestErrorMapper)
            .onErrorReturn {
                val bundle = Bundle().apply {
                    putString("caller", this@JoinContestUseCase.javaClass.simpleName)
                    putString("exception", formatThrowable(it))
                }
                logger.trackStatefulEvent("use_case", bundle, ResultState.Cancelled)
                ResponseState.Error(it)
            }
            .distinctResponseUntilChanged()
    }

    /**
     * Error states get their throwable passed through wrapIoException; every other state goes
     * through dispatchLoadingEmptySuccessObservable.
     */
    private object JoinContestErrorMapper : Function<ResponseState<ContestResponseModel>, Observable<out ResponseState<ContestResponseModel>>> {
        override fun apply(it: ResponseState<ContestResponseModel>): Observable<out ResponseState<ContestResponseModel>> {
            return if (it is ResponseState.Error) {
                Observable.just(ResponseState.Error(it.throwable.wrapIoException()))
            } else {
                it.dispatchLoadingEmptySuccessObservable()
            }
        }
    }
}
