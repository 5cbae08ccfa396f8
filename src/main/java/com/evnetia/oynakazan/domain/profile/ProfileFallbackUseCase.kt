/*
 * Returns the profile from profileRepository.observeProfileChanges. When that Maybe completes
 * empty or fails, a ProfileModel of three empty strings is substituted, so subscribers get a value
 * in both cases.
 */
package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.functions.Function
import io.reactivex.Maybe

class ProfileFallbackUseCase(
    private val profileRepository: ProfileRepository
) {

    fun fetchProfileOrFallback(): Maybe<ProfileModel> {
        return profileRepository.observeProfileChanges()
            .defaultIfEmpty(ProfileModel("", "", ""))
            .onErrorReturn(ProfileFallbackMapper)
    }

    companion object ProfileFallbackMapper : Function<Throwable, ProfileModel> {
        override fun apply(throwable: Throwable): ProfileModel {
            return ProfileModel("", "", "")
        }
    }
}
