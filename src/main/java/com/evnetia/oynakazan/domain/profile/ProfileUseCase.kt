/*
 * Fetches the profile through profileRepository.fetchProfile for each authenticated value from
 * observeAuthState and exposes it as response states. Unauthenticated values raise
 * StringErrorException, and ProfileErrorMapper converts it to an Error state, after which the
 * stream completes.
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

class ProfileUseCase(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository
) {

    fun fetchProfile(): Observable<ResponseState<ProfileModel>> {
        // observeAuthState is used directly as an Observable. flatMap merges the fetches from
        // every emitted auth value, so repeated true values can start overlapping fetches.
        return authRepository.observeAuthState()
            .flatMap { isAuthenticated ->
                if (isAuthenticated) {
                    profileRepository.fetchProfile()
                } else {
                    Observable.error(StringErrorException())
                }
            }
            .onErrorReturn(ProfileErrorMapper)
            .distinctResponseUntilChanged()
    }

    /**
     * Every throwable, including StringErrorException, is wrapped unchanged in an Error state.
     */
    companion object ProfileErrorMapper : Function<Throwable, ResponseState.Error<ProfileModel>> {
        override fun apply(t: Throwable): ResponseState.Error<ProfileModel> {
            return ResponseState.Error(t)
        }
    }
}
