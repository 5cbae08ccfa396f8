/*
 * Gives Koin a SessionStateUseCase, taking its single AuthRepository from the scope held since
 * construction each time it is called.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.SessionStateUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class SessionStateUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> SessionStateUseCase {
   /**
    * No parameters are taken from the caller here.
    */
   override fun invoke(it: DefinitionParameters): SessionStateUseCase {
      // If AuthRepository is not registered, this lookup throws and nothing is returned.
      val authRepository = scope.get<AuthRepository>()
      return SessionStateUseCase(authRepository)
   }
}
