package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.CurrentProfileUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository and the ProfileRepository from the context.
class ModuleDefinition6(private val scope: Scope) : Lambda<CurrentProfileUseCase>(1), Function1<DefinitionParameters, CurrentProfileUseCase> {
   /**
    * Nothing is read from the parameter list, so callers pass no parameters.
    */
   override fun invoke(it: DefinitionParameters): CurrentProfileUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      val profileRepository: Any = scope.get<ProfileRepository>()
      // AuthRepository comes first and ProfileRepository second; each cast throws on a resolved
      // object of another type.
      return CurrentProfileUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository)
   }
}
