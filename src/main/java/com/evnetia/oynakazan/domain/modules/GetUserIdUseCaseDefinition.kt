/*
 * Koin definition for GetUserIdUseCase that resolves its AuthRepository from the scope captured at
 * construction each time a use case is built; without an AuthRepository definition, resolution
 * fails.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetUserIdUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class GetUserIdUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> GetUserIdUseCase {
   /**
    * Nothing is read from the parameter list.
    */
   override fun invoke(it: DefinitionParameters): GetUserIdUseCase {
      val authRepository = scope.get<AuthRepository>()
      return GetUserIdUseCase(authRepository)
   }
}
