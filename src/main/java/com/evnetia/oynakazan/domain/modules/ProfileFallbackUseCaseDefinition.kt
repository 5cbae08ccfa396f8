/*
 * Gives Koin a ProfileFallbackUseCase whose only dependency, a ProfileRepository, is looked up in
 * the scope held since construction; every call builds a new use case.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the ProfileRepository from the context.
class ProfileFallbackUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> ProfileFallbackUseCase {
   /**
    * The parameter list is ignored, so nothing is needed from the caller.
    */
   override fun invoke(it: DefinitionParameters): ProfileFallbackUseCase {
      // If ProfileRepository is not registered, this lookup throws and no use case is created.
      val profileRepository = scope.get<ProfileRepository>()
      return ProfileFallbackUseCase(profileRepository)
   }
}
