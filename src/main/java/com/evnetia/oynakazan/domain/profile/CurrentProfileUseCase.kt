/*
 * Streams the stored profile as response states while the user is verified. Each verified value
 * switches to profileRepository.observeProfile, and an unverified value raises
 * StringErrorException. CurrentProfileErrorMapper turns that error, or any other, into an Error
 * state. Unlike the request-based use cases, no logging and no response mapper are applied here.
 */
package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.StringErrorException
import com.evnetia.oynakazan.domain.model.ResponseState
import com.evnetia.oynakazan.domain.model.distinctResponseUntilChanged
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.Observable
import io.reactivex.functions.Function

class CurrentProfileUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository
) {

    fun fetchCurrentProfile(): Observable<ResponseState<ProfileModel>> {
        return authRepository
            .observeVerified()
            .toObservable()
            .flatMap { isAuthenticated ->
                if (isAuthenticated) {
                    profileRepository.observeProfile()
                } else {
                    // After onErrorReturn emits the resulting Error state, the stream completes,
                    // so a later change in verification is not observed.
                    Observable.error(StringErrorException())
                }
            }
            .onErrorReturn(CurrentProfileErrorMapper)
            .distinctResponseUntilChanged()
    }

    companion object CurrentProfileErrorMapper : Function<Throwable, ResponseState.Error<ProfileModel>> {
        override fun apply(t: Throwable): ResponseState.Error<ProfileModel> {
            return ResponseState.Error(t)
        }
    }
}
