/*
 * Changes the signed-in user's username and reports progress as ResponseState values.
 * request.userName is checked with ArgumentValidator before anything else. A valid name flows
 * through the verified check, the token read, profileRepository.updateUsername and
 * UpdateUsernameResponseMapper. Errors raised anywhere in that chain are logged to the
 * AnalyticsTracker and converted to a single ResponseState.Error.
 */
package com.evnetia.oynakazan.domain.profile

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentFormat
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.profile.UpdateUsernameModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.Observable

class UpdateUsernameUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val argumentValidator: ArgumentValidator,
    private val logger: AnalyticsTracker
) {

    /**
     * The check happens at call time. Any invalid response short-circuits to one Error wrapping
     * InvalidArgumentException with usernameTag as its key, without subscribing to either
     * repository.
     */
    fun updateUsername(
        request: UpdateUsernameModel,
        usernameTag: String
    ): Observable<ResponseState<Boolean>>
        = argumentValidator
        .validate(request.userName, ArgumentFormat.AnyArgumentFormat, usernameTag)
        .let { validationResponse ->
            if (validationResponse.invalidResponses.isEmpty())
                authRepository
                    .observeVerified()
                    .toObservable()
                    .flatMap { loggedIn ->
                        if (loggedIn) {
                            authRepository
                                .observeToken()
                                .toObservable()
                        } else {
                            // When the user is not verified, the StringErrorException travels as
                            // onError and is caught by onErrorReturn, which logs it and emits
                            // Error(StringErrorException).
                            Observable
                                .error(StringErrorException())
                        }
                    }
                    .flatMap { token ->
                        if (token.isNotBlank()) {
                            // Prefixes the Bearer scheme, so token "xyz" is passed as "Bearer
                            // xyz".
                            profileRepository.updateUsername("Bearer $token", request)
                        } else {
                            // A blank token is logged as a local_storage event with
                            // ResultState.Cancelled instead of calling the repository.
                            logger.trackStatefulEvent(
                                "local_storage",
                                Bundle().apply {
                                    putString("caller", "UpdateUsername")
                                    putString("message", "AccessToken Empty Somehow")
                                },
                                ResultState.Cancelled
                            )
                            // This Error is a normal item, so it goes to
                            // UpdateUsernameResponseMapper's Error branch and not to
                            // onErrorReturn.
                            Observable.just(ResponseState.Error(Throwable("AccessToken Empty Somehow")))
                        }
                    }
                    .flatMap(UpdateUsernameResponseMapper)
                    .onErrorReturn { throwable ->
                        logger.trackStatefulEvent(
                            "use_case",
                            Bundle().apply {
                                // Because the class is final, the simple name here is always
                                // UpdateUsernameUseCase.
                                putString("caller", this@UpdateUsernameUseCase::class.java.simpleName)
                                putString("exception", formatThrowable(throwable))
                            },
                            ResultState.Cancelled
                        )
                        // After this recovered item the stream completes, so one failure ends the
                        // update.
                        ResponseState.Error(throwable)
                    }.distinctResponseUntilChanged()
            else
                Observable.just(
                    ResponseState.Error(
                        InvalidArgumentException(
                            mapOf(
                                usernameTag to validationResponse
                            )
                        )
                    )
                )
        }
}
