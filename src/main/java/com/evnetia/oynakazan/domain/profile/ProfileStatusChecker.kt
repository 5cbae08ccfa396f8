/*
 * Reports that a profile exists only when the repository says it is complete.
 */
package com.evnetia.oynakazan.domain.profile

import com.evnetia.oynakazan.domain.repository.ProfileRepository

class ProfileStatusChecker(
    private val profileRepository: ProfileRepository
) {

    fun hasProfile(): Boolean = profileRepository.isProfileComplete()

}
