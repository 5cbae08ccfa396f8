/*
 * Post-processes the username update response: an Error is rebuilt with its throwable passed
 * through wrapIoException, and all non-Error states are handed to
 * dispatchLoadingEmptySuccessObservable.
 */
package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.wrapIoException
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object UpdateUsernameResponseMapper : Function<ResponseState<Boolean>, Observable<ResponseState<Boolean>>> {
    override fun apply(response: ResponseState<Boolean>): Observable<ResponseState<Boolean>> =
        when (response) {
            is ResponseState.Error -> {
                // The new Error is emitted with just, so the use case sees it as an item and its
                // onErrorReturn does not fire.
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
