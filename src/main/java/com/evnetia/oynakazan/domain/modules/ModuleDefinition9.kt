package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the ProfileRepository from the context.
class ModuleDefinition9(private val scope: a_2) : Lambda<ProfileFallbackUseCase>(1), Function1<org.koin.b.c.a_2, ProfileFallbackUseCase> {
   /**
    * The parameter list is ignored, so nothing is needed from the caller.
    */
   override fun invoke(it: org.koin.b.c.a_2): ProfileFallbackUseCase {
      val profileRepository: Any = scope.f().a().a(d("", ProfileRepository::class, null, org.koin.b.c.b_2.a()))
      // The cast throws when the resolved object is not a ProfileRepository.
      return ProfileFallbackUseCase(profileRepository as ProfileRepository)
   }
}
