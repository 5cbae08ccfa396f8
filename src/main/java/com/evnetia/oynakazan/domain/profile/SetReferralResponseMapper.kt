/*
 * Normalizes each repository result for the referral flow: an Error gets its throwable passed
 * through wrapIoException, and every other state is handed to
 * dispatchLoadingEmptySuccessObservable.
 */
package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.wrapIoException
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object SetReferralResponseMapper : Function<ResponseState<Boolean>, Observable<ResponseState<Boolean>>> {
    override fun apply(response: ResponseState<Boolean>): Observable<ResponseState<Boolean>> =
        when (response) {
            is ResponseState.Error -> {
                // The failure is rewrapped and emitted as an item, not rethrown, so it never
                // reaches the use case's onErrorReturn.
                Observable.just(
                    ResponseState.Error(
                        response.throwable.wrapIoException()
                    )
                )
            }

            else -> {
                response.dispatchLoadingEmptySuccessObservable()
            }
        }
}
