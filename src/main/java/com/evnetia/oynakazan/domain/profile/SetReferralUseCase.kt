/*
 * Sets the referral user for the signed-in account and reports the outcome as a stream of
 * ResponseState values. The referral name is validated first, and only a valid name starts the
 * chain of verified check, token read, repository call and SetReferralResponseMapper. Any error
 * signal along that chain is logged and turned into a single ResponseState.Error, so subscribers
 * receive failures as values rather than through onError.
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
import com.evnetia.oynakazan.domain.model.profile.SetReferralModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.Observable

class SetReferralUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val argumentValidator: ArgumentValidator,
    private val logger: AnalyticsTracker
) {

    /**
     * Validation runs when the method is called, not on subscribe. If invalidResponses is
     * non-empty, the result is one Error holding an InvalidArgumentException keyed by usernameTag,
     * and neither repository is touched.
     */
    fun setReferral(
        request: SetReferralModel,
        usernameTag: String
    ): Observable<ResponseState<Boolean>>
        = argumentValidator
        .validate(request.referalUser, ArgumentFormat.AnyArgumentFormat, usernameTag)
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
                            // An unverified user becomes an error signal here, which onErrorReturn
                            // below logs as a use_case event and emits as
                            // Error(StringErrorException).
                            Observable
                                .error(StringErrorException())
                        }
                    }
                    .flatMap { token ->
                        if (token.isNotBlank()) {
                            // A token of "abc" is sent as "Bearer abc"; a blank or whitespace-only
                            // token never reaches the repository.
                            profileRepository.setReferral("Bearer $token", request)
                        } else {
                            logger.trackStatefulEvent(
                                "local_storage",
                                Bundle().apply {
                                    putString("caller", "SetReferralUser")
                                    putString("message", "AccessToken Empty Somehow")
                                },
                                ResultState.Cancelled
                            )
                            // Emitted as a value, not an error, so this case skips onErrorReturn
                            // and reaches the mapper's Error branch instead.
                            Observable.just(ResponseState.Error(Throwable("AccessToken Empty Somehow")))
                        }
                    }
                    .flatMap(SetReferralResponseMapper)
                    .onErrorReturn { throwable ->
                        logger.trackStatefulEvent(
                            "use_case",
                            Bundle().apply {
                                putString("caller", this@SetReferralUseCase::class.java.simpleName)
                                putString("exception", formatThrowable(throwable))
                            },
                            ResultState.Cancelled
                        )
                        // onErrorReturn emits this one item and then completes the stream.
                        // distinctResponseUntilChanged is applied after it, so recovered errors
                        // also pass through it.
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
