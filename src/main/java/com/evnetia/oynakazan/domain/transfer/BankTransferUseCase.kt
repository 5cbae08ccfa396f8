/*
 * Runs a bank transfer as a stream of ResponseState values. It requires a verified user, reads the
 * access token, calls the earnings repository with a bearer header and normalises the result.
 * Thrown errors are logged and turned into one Error state rather than ending the stream with
 * onError.
 */
package com.evnetia.oynakazan.domain.transfer

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable

class BankTransferUseCase (
        private val authRepository: AuthRepository,
        private val earningsRepository: EarningsRepository,
        private val logger: AnalyticsTracker) {

    fun transferToBank(request: BankTransferModel, amount: Long)
            : Observable<ResponseState<String>> {

        return authRepository.observeVerified().toObservable()
            .flatMap { isLoggedIn ->
                if (isLoggedIn) {
                    authRepository.observeToken().toObservable()
                } else {
                    // An unverified user raises StringErrorException, which skips the later stages
                    // and is caught by onErrorReturn below.
                    Observable.error<String>(StringErrorException())
                }
            }.flatMap { accessToken ->
                if (accessToken.isBlank()) {
                    // A blank token is logged as a local_storage event and answered with an Error
                    // state instead of a request, so the repository is never called without a
                    // token.
                    logger.trackStatefulEvent(
                        name = "local_storage",
                        params = Bundle().apply {
                            putString("caller", "TransferEarningsToBank")
                            putString("message", "AccessToken Empty Somehow")
                        },
                        state = ResultState.Cancelled
                    )
                    Observable.just(ResponseState.Error(Throwable("AccessToken Empty Somehow")))
                } else {
                    // For a token abc, the header becomes "Bearer abc".
                    val bearerToken = "Bearer %s".format(accessToken)
                    earningsRepository.executeTransfer(bearerToken, request, amount)
                }
            }
            .flatMap {
                // Error states, including the blank-token one, get their throwable passed through
                // wrapIoException. Every other state is expanded by
                // dispatchLoadingEmptySuccessObservable.
                when (it) {
                    is ResponseState.Error -> Observable.just(
                        ResponseState.Error(it.throwable.wrapIoException())
                    )
                    else -> it.dispatchLoadingEmptySuccessObservable()
                }
            }
            .onErrorReturn { error ->
                logger.trackStatefulEvent(
                    name = "use_case",
                    params = Bundle().apply {
                        putString("caller", this@BankTransferUseCase.javaClass.simpleName)
                        putString("exception", formatThrowable(error))
                    },
                    state = ResultState.Cancelled
                )
                // Thrown errors land here, but Error states emitted as items do not. Thrown errors
                // are logged under use_case with this class as caller.
                ResponseState.Error(error)
            }.distinctResponseUntilChanged()

    }
}
