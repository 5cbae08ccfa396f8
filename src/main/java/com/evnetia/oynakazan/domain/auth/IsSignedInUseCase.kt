/*
 * Exposes the repository's verified check as a Single Boolean, with no mapping or error handling
 * added.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.repository.AuthRepository
import io.reactivex.Single

class IsSignedInUseCase(private val authRepository: AuthRepository) {
    fun isSignedIn(): Single<Boolean> = authRepository.observeVerified()
}
