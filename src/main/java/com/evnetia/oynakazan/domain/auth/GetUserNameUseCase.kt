/*
 * Returns the last used invite code by delegating directly to the auth repository.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.repository.AuthRepository

class GetUserNameUseCase(private val authRepository: AuthRepository) {
    fun getLastUsedInviteCode() = authRepository.getLastUsedInviteCode()
}
