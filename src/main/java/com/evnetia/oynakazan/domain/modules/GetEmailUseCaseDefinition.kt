/*
 * Koin definition that builds a GetEmailUseCase around the AuthRepository resolved from the scope
 * given at construction.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetEmailUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class GetEmailUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> GetEmailUseCase {
   /**
    * No caller parameters are read here.
    */
   override fun invoke(it: DefinitionParameters): GetEmailUseCase {
      // Fails resolution if no AuthRepository is registered; otherwise it is fetched again on
      // every call.
      val authRepository = scope.get<AuthRepository>()
      return GetEmailUseCase(authRepository)
   }
}
