/*
 * Sends a purchase verification request for the signed-in user and streams back the updated
 * profile wildcards. It follows the same steps as the contest use cases: check verification, read
 * the token, add a Bearer header. There is no response-state wrapping and no onErrorReturn, so
 * failures reach the subscriber as onError.
 */
package com.evnetia.oynakazan.domain.purchase

import android.os.Bundle
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.model.home.HomeDataModel
import com.evnetia.oynakazan.domain.model.profile.VerifyPurchaseModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.Observable

class VerifyPurchaseUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val logger: AnalyticsTracker,
) {

    fun verifyPurchase(request: VerifyPurchaseModel): Observable<HomeDataModel.HomeProfileModel.ProfileWildcards> {
        return authRepository.observeVerified()
            .flatMapObservable {
                if (it) {
                    authRepository.observeToken()
                        .toObservable()
                } else {
                    // Unverified users get StringErrorException as a stream error.
                    Observable.error(StringErrorException())
                }
            }
            .flatMap {
                // A blank token is logged and raised as an error, so the profile repository is
                // never called with an empty header.
                if (it.isBlank()) {
                    val error = Throwable("AccessToken Empty Somehow")
                    val bundle = Bundle().apply {
                        putString("caller", "VerifyPurchase")
                        putString("message", error.message)
                    }
                    logger.trackStatefulEvent("local_storage", bundle, ResultState.Cancelled)
                    Observable.error(error)
                } else {
                    // The header has the form "Bearer <token>".
                    val token = String.format("Bearer %s", it)
                    profileRepository.verifyPurchase(token, request)
                }
            }
    }
}
