package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the ProfileRepository from the context.
class ModuleDefinition9(private val scope: Scope) : Lambda<ProfileFallbackUseCase>(1), Function1<DefinitionParameters, ProfileFallbackUseCase> {
   /**
    * The parameter list is ignored, so nothing is needed from the caller.
    */
   override fun invoke(it: DefinitionParameters): ProfileFallbackUseCase {
      val profileRepository: Any = scope.get<ProfileRepository>()
      // The cast throws when the resolved object is not a ProfileRepository.
      return ProfileFallbackUseCase(profileRepository as ProfileRepository)
   }
}
