/*
 * Requests an SMS verification code in two network steps: sayHi first, then requestSmsVerification
 * authorized with the bearer token from the sayHi response. The phone is validated before anything
 * is sent; a failure returns one Error state and skips both calls. A sayHi state that is not
 * Success is forwarded through a dispatch helper instead of making the second call. Error states
 * get their throwable wrapped, and thrown errors are logged to the analytics tracker as a
 * cancelled use_case event before becoming Error states.
 */
package com.evnetia.oynakazan.domain.auth

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentFormat
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SayHiResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandResponseModel
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptyError
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptyErrorObservable
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable

class SmsVerificationDemandUseCase(
    private val authRepository: AuthRepository,
    private val argumentValidator: ArgumentValidator,
    private val logger: AnalyticsTracker,
) {

    fun requestSmsVerification(
        sayHiModel: SayHiModel,
        countryCode: String,
        phone: String,
        tagPhone: String,
        inviteCode: String,
    ): Observable<ResponseState<SmsVerificationDemandResponseModel>> {
        // The phone must pass both formats, the second built with argument 4; any failure is
        // reported under tagPhone.
        val specificValidationResult =
            argumentValidator.validateAll(phone,
                listOf(ArgumentFormat.AnyArgumentFormat, ArgumentFormat.MinIntTargetArgumentFormat(4)),
                tagPhone)

        if (specificValidationResult.invalidResponses.isNotEmpty())
            return Observable.just(ResponseState.Error(InvalidArgumentException(mapOf(tagPhone to specificValidationResult))))

        val responses = authRepository.sayHi(sayHiModel)
            .map(SayHiTokenMapper::toBearerToken)
            .flatMap {
                // Only a Success carries a token, so only then is the second request sent; any
                // other state is re-emitted via dispatchLoadingEmptyErrorObservable.
                if (it is ResponseState.Success)
                    // The number is plain concatenation, e.g. "+1" and "2345" give "+12345"; the
                    // timestamp is Unix seconds, e.g. 1700000000123 ms becomes 1700000000. Country
                    // code, phone and invite code are also passed separately.
                    authRepository.requestSmsVerification("Bearer ${it.data}",
                        SmsVerificationDemandModel(countryCode + phone,
                            "dummy",
                            System.currentTimeMillis() / 1000,
                            inviteCode),
                        countryCode,
                        phone,
                        inviteCode)
                else
                    it.dispatchLoadingEmptyErrorObservable()
            }
            .flatMap { NetworkErrorMapper.decorateErrors(it) }
            .onErrorReturn { e ->
                val data = Bundle()
                // The lambda's this is the use case, so its class name is recorded; the event is
                // tracked as Cancelled before the Error state is returned.
                data.putString("caller", this::class.java.simpleName)
                data.putString("exception", formatThrowable(e))
                logger.trackStatefulEvent("use_case", data, ResultState.Cancelled)
                ResponseState.Error(e)
            }
        return responses.distinctResponseUntilChanged()
    }

    private object SayHiTokenMapper {
        /**
         * Reduces the sayHi result to its preToken's bearerToken string; non-success states go
         * through dispatchLoadingEmptyError so the type becomes ResponseState<String>.
         */
        fun toBearerToken(responseState: ResponseState<SayHiResponseModel>): ResponseState<String> {
            return if (responseState is ResponseState.Success)
                ResponseState.Success(responseState.data.preToken.bearerToken)
            else
                responseState.dispatchLoadingEmptyError()
        }
    }

    private object NetworkErrorMapper {
        /**
         * Error throwables pass through wrapIoException; other states are re-emitted by
         * dispatchLoadingEmptySuccessObservable.
         */
        fun decorateErrors(responseState: ResponseState<SmsVerificationDemandResponseModel>): Observable<ResponseState<SmsVerificationDemandResponseModel>> {
            return if (responseState is ResponseState.Error)
                Observable.just(ResponseState.Error(responseState.throwable.wrapIoException()))
            else
                responseState.dispatchLoadingEmptySuccessObservable()
        }
    }

}
