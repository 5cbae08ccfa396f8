/*
 * Uploads a file as the signed-in user's avatar and streams the outcome as ResponseState<String>.
 * Unlike the username and referral flows, there is no argument validation. The file goes straight
 * through the verified check and token read to profileRepository.uploadAvatar, then to
 * UploadProfileImageResponseMapper. Error signals are logged and become one ResponseState.Error.
 */
package com.evnetia.oynakazan.domain.profile

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.Observable
import java.io.File

class UploadProfileImageUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val logger: AnalyticsTracker
) {

    fun uploadProfileImage(
        file: File
    ): Observable<ResponseState<String>>
        = authRepository
            .observeVerified()
            .toObservable()
            .flatMap { loggedIn ->
                if (loggedIn) {
                    authRepository
                        .observeToken()
                        .toObservable()
                } else {
                    // An unverified user is turned into an error signal that the onErrorReturn
                    // below records as a use_case event.
                    Observable
                        .error(StringErrorException())
                }
            }
            .flatMap { token ->
                if (token.isNotBlank()) {
                    // The file is passed unchanged; for example, token "t1" becomes "Bearer t1".
                    profileRepository.uploadAvatar("Bearer $token", file)
                } else {
                    logger.trackStatefulEvent(
                        "local_storage",
                        Bundle().apply {
                            putString("caller", "UploadProfileImage")
                            putString("message", "AccessToken Empty Somehow")
                        },
                        ResultState.Cancelled
                    )
                    // Emitted as an item, so the blank-token case is handled by the mapper's Error
                    // branch, not by onErrorReturn.
                    Observable.just(ResponseState.Error(Throwable("AccessToken Empty Somehow")))
                }
            }
            .flatMap(UploadProfileImageResponseMapper)
            .onErrorReturn { throwable ->
                logger.trackStatefulEvent(
                    "use_case",
                    Bundle().apply {
                        putString("caller", this@UploadProfileImageUseCase::class.java.simpleName)
                        putString("exception", formatThrowable(throwable))
                    },
                    ResultState.Cancelled
                )
                // The stream completes after this item, and distinctResponseUntilChanged then sees
                // it like any mapped result.
                ResponseState.Error(throwable)
            }.distinctResponseUntilChanged()
}
