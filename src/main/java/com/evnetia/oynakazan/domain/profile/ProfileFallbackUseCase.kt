package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import io.reactivex.functions.Function
import io.reactivex.j

/**
 * Gives callers a ProfileModel even when the profile source fails.
 */
class ProfileFallbackUseCase(
    private val profileRepository: ProfileRepository
) {

    fun fetchProfileOrFallback(): j<ProfileModel> {
        return profileRepository.observeProfileChanges()
            .b(ProfileModel("", "", ""))
            .d(ProfileFallbackMapper)
    }

    /**
     * Every throwable maps to the same ProfileModel with all three fields empty, and the cause is
     * discarded.
     */
    companion object ProfileFallbackMapper : Function<Throwable, ProfileModel> {
        override fun apply(throwable: Throwable): ProfileModel {
            return ProfileModel("", "", "")
        }
    }
}
