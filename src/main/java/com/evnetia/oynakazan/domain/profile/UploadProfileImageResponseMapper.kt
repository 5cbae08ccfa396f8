/*
 * Maps avatar upload results of type String: an Error is re-emitted with wrapIoException applied
 * to its throwable, and every other state is handed to dispatchLoadingEmptySuccessObservable.
 */
package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.wrapIoException
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object UploadProfileImageResponseMapper : Function<ResponseState<String>, Observable<ResponseState<String>>> {
    override fun apply(response: ResponseState<String>): Observable<ResponseState<String>> =
        when (response) {
            is ResponseState.Error -> {
                // Emitting via just keeps the failure an item, so the downstream onErrorReturn is
                // not triggered.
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
