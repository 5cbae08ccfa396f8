/*
 * Holds an auth repository reference but declares no members of its own.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.repository.AuthRepository

class SessionUseCase(
    private val authRepository: AuthRepository
)
