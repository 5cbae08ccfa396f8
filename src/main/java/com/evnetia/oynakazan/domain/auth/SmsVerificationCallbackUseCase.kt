/*
 * Verifies an SMS code by validating it locally, then sending it to the repository with the
 * pre-token as a Bearer header. Invalid input short-circuits with one Error state and no network
 * call. Error states from the repository get their throwable wrapped, and errors thrown upstream
 * are caught by onErrorReturn and emitted as Error states instead of onError.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.ArgumentFormat
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable

class SmsVerificationCallbackUseCase(
    private val authRepository: AuthRepository,
    private val argumentValidator: ArgumentValidator,
) {
    fun verifySmsCode(
        preToken: String,
        request: SmsVerificationCallbackModel,
        smsCodeTag: String,
    ): Observable<ResponseState<Boolean>> {
        // The same smsCodeTag names the field here and keys the map inside
        // InvalidArgumentException.
        val smsValidationResult = argumentValidator.validate(request.verificationCode,
            ArgumentFormat.AnyArgumentFormat,
            smsCodeTag)
        if (smsValidationResult.invalidResponses.isNotEmpty())
            return Observable.just(ResponseState.Error(InvalidArgumentException(mapOf(smsCodeTag to smsValidationResult))))
        val responses = authRepository
            .verifySms("Bearer $preToken", request)
            .flatMap { SmsVerificationResultMapper.decorateNetworkErrors(it) }
            .onErrorReturn(ErrorStateMapper::toErrorState)
        return responses.distinctResponseUntilChanged()
    }

    private object SmsVerificationResultMapper {
        /**
         * Error throwables pass through wrapIoException; every other state is re-emitted through
         * dispatchLoadingEmptySuccessObservable.
         */
        fun decorateNetworkErrors(responseState: ResponseState<Boolean>): Observable<ResponseState<Boolean>> {
            return if (responseState is ResponseState.Error)
                Observable.just(ResponseState.Error(responseState.throwable.wrapIoException()))
            else
                responseState.dispatchLoadingEmptySuccessObservable()
        }
    }

    private object ErrorStateMapper {
        /**
         * Used by onErrorReturn so a thrown error becomes a final Error state value rather than
         * terminating the stream with onError.
         */
        fun toErrorState(throwable: Throwable): ResponseState.Error<Boolean> = ResponseState.Error(throwable)
    }
}
