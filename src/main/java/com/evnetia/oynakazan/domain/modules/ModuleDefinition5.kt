package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.ProfileUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the AuthRepository and the ProfileRepository from the context.
class ModuleDefinition5(private val scope: Scope) : Lambda<ProfileUseCase>(1), Function1<DefinitionParameters, ProfileUseCase> {
   /**
    * The parameter list is ignored, so callers pass nothing.
    */
   override fun invoke(it: DefinitionParameters): ProfileUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      val profileRepository: Any = scope.get<ProfileRepository>()
      // AuthRepository comes first and ProfileRepository second; either cast throws if the context
      // returns an object of another type.
      return ProfileUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository)
   }
}
