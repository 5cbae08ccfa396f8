/*
 * Gives Koin a ProfileUseCase built from an AuthRepository and a ProfileRepository, both fetched
 * by type from the scope held since construction. Each call repeats both lookups and constructs a
 * new use case.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.ProfileUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository and the ProfileRepository from the context.
class ProfileUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> ProfileUseCase {
   /**
    * The parameter list is ignored, so callers pass nothing.
    */
   override fun invoke(it: DefinitionParameters): ProfileUseCase {
      // Both repositories come from the same scope, so any sharing with other definitions follows
      // how each type is registered.
      val authRepository = scope.get<AuthRepository>()
      val profileRepository = scope.get<ProfileRepository>()
      // AuthRepository comes first and ProfileRepository second.
      return ProfileUseCase(authRepository, profileRepository)
   }
}
