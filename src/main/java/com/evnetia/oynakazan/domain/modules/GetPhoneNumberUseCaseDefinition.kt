/*
 * Koin definition for GetPhoneNumberUseCase, whose only dependency, the AuthRepository, comes from
 * the captured scope; a missing AuthRepository registration makes resolution fail.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.GetPhoneNumberUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository from the context.
class GetPhoneNumberUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> GetPhoneNumberUseCase {
   /**
    * The parameter list is ignored, so this use case needs no parameters from the caller.
    */
   override fun invoke(it: DefinitionParameters): GetPhoneNumberUseCase {
      // Fetched on each call, so whether use cases share one repository depends on how
      // AuthRepository is registered.
      val authRepository = scope.get<AuthRepository>()
      return GetPhoneNumberUseCase(authRepository)
   }
}
