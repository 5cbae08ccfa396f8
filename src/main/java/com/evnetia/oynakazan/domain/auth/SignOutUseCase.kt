/*
 * Signs out by running the repository's initialize Completable and turning its outcome into a
 * Single Boolean: true on completion, false on any error.
 */
package com.evnetia.oynakazan.domain.auth

import com.evnetia.oynakazan.domain.repository.AuthRepository
import io.reactivex.Single
import java.util.concurrent.Callable

class SignOutUseCase(private val authRepository: AuthRepository) {
    fun signOut(): Single<Boolean> {
        return authRepository.initialize()
            .toSingle(TrueCallable)
            .onErrorReturn(ErrorToFalseMapper::returnFalse)
    }

    /**
     * Drops the throwable, so callers see a failed sign-out only as false, not as an error signal.
     */
    private object ErrorToFalseMapper {
        fun returnFalse(t: Throwable?) = false
    }

    private object TrueCallable : Callable<Boolean> {
        override fun call(): Boolean {
            return returnTrue()
        }

        private fun returnTrue(): Boolean = true
    }
}
