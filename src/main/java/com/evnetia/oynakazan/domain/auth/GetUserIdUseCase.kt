/*
 * Returns the repository's pre-token value through a single delegating call.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.repository.AuthRepository

class GetUserIdUseCase(private val authRepository: AuthRepository) {
    fun getPreToken() = authRepository.getPreToken()
}
