/*
 * Passes the last challenge id straight through from the auth repository, unchanged.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.repository.AuthRepository

class GetAccessTokenUseCase(private val authRepository: AuthRepository) {
    fun getLastChallengeId() = authRepository.getLastChallengeId()
}
