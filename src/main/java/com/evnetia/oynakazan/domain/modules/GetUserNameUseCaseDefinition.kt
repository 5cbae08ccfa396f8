/*
 * Koin definition that builds a GetUserNameUseCase from the AuthRepository in the scope passed to
 * its constructor; the repository is looked up anew per call, so its sharing follows its own
 * registration.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetUserNameUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class GetUserNameUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> GetUserNameUseCase {
   /**
    * The parameter list is ignored, so callers need not supply anything.
    */
   override fun invoke(it: DefinitionParameters): GetUserNameUseCase {
      val authRepository = scope.get<AuthRepository>()
      return GetUserNameUseCase(authRepository)
   }
}
