/*
 * Submits a CompleteRegistrationModel for the signed-in user after checking its userName.
 * Validation runs eagerly when register is called, before any subscription. A failed check returns
 * a one-item Observable carrying InvalidArgumentException and touches neither AuthRepository nor
 * the logger. Otherwise the chain runs from the verified flag to the token, then to
 * completeRegistration with a bearer header, then RegistrationResponseMapper, then onErrorReturn,
 * which turns stream errors into logged Error states.
 */
package com.evnetia.oynakazan.domain.profile

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentFormat
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.dispatchLoadingEmptySuccessObservable
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import com.evnetia.oynakazan.domain.wrapIoException
import io.reactivex.Observable
import io.reactivex.functions.Function

class CompleteRegistrationUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val argumentValidator: ArgumentValidator,
    private val logger: AnalyticsTracker
) {

    /**
     * usernameTag is passed to the validator and is also the key of the error map. A caller can
     * therefore look the failure up by the same tag it passed in.
     */
    fun register(
        request: CompleteRegistrationModel,
        usernameTag: String
    ): Observable<ResponseState<Boolean>> {

        // AnyArgumentFormat is the format checked for the username. What it accepts is decided
        // inside ArgumentValidator.
        val usernameValidationResponse = argumentValidator.validate(
            request.userName,
            ArgumentFormat.AnyArgumentFormat,
            usernameTag
        )

        // The request is rejected as soon as the validator reports at least one invalid response.
        // The whole validation result is kept in the map, not just its first failure.
        if (usernameValidationResponse.invalidResponses.isNotEmpty()) {
            // This early path bypasses the logging and distinctResponseUntilChanged steps applied
            // on the network path.
            return Observable.just(
                ResponseState.Error(
                    InvalidArgumentException(
                        mapOf(
                            usernameTag to usernameValidationResponse
                        )
                    )
                )
            )
        }

        return authRepository.observeVerified()
            .toObservable()
            .flatMap { isLoggedIn ->
                if (isLoggedIn) {
                    authRepository.observeToken()
                        .toObservable()
                } else {
                    // An unverified session errors out here and surfaces as a logged Error state
                    // from onErrorReturn.
                    Observable.error(StringErrorException())
                }
            }
            .flatMap {
                // With a blank token, the request model is never sent, and an Error state is
                // emitted instead.
                if (it.isBlank()) {
                    logger.trackStatefulEvent(
                        "local_storage",
                        Bundle().apply {
                            putString("caller", "CompleteRegistration")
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
                    profileRepository.completeRegistration(
                        "Bearer %s".format(it),
                        request
                    )
                }
            }
            .flatMap(RegistrationResponseMapper)
            .onErrorReturn { throwable ->
                logger.trackStatefulEvent(
                    "use_case",
                    Bundle().apply {
                        putString("caller", this@CompleteRegistrationUseCase::class.java.simpleName)
                        putString("exception", formatThrowable(throwable))
                    },
                    ResultState.Cancelled
                )
                ResponseState.Error(throwable)
            }
            .distinctResponseUntilChanged()
    }

    companion object RegistrationResponseMapper : Function<ResponseState<Boolean>, Observable<ResponseState<Boolean>>> {
        override fun apply(t: ResponseState<Boolean>): Observable<ResponseState<Boolean>> {
            // Repository Error states stay errors, but their throwable is rewrapped through
            // wrapIoException before reaching subscribers.
            return if (t is ResponseState.Error) {
                Observable.just(ResponseState.Error(t.throwable.wrapIoException()))
            } else {
                t.dispatchLoadingEmptySuccessObservable()
            }
        }
    }
}
