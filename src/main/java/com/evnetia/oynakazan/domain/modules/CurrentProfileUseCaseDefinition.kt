/*
 * Koin definition that builds a CurrentProfileUseCase from the AuthRepository and
 * ProfileRepository found in the scope it was constructed with.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.CurrentProfileUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository and the ProfileRepository from the context.
class CurrentProfileUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> CurrentProfileUseCase {
   /**
    * Nothing is read from the parameter list, so callers pass no parameters.
    */
   override fun invoke(it: DefinitionParameters): CurrentProfileUseCase {
      // Lookups run in order, so a missing AuthRepository fails before ProfileRepository is tried;
      // both are fetched anew for every use case built.
      val authRepository = scope.get<AuthRepository>()
      val profileRepository = scope.get<ProfileRepository>()
      // AuthRepository comes first and ProfileRepository second.
      return CurrentProfileUseCase(authRepository, profileRepository)
   }
}
