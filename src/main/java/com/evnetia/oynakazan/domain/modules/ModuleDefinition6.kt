package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.CurrentProfileUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the AuthRepository and the ProfileRepository from the context.
class ModuleDefinition6(private val scope: a_2) : Lambda<CurrentProfileUseCase>(1), Function1<org.koin.b.c.a_2, CurrentProfileUseCase> {
   /**
    * Nothing is read from the parameter list, so callers pass no parameters.
    */
   override fun invoke(it: org.koin.b.c.a_2): CurrentProfileUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      val profileRepository: Any = scope.f().a().a(d("", ProfileRepository::class, null, org.koin.b.c.b_2.a()))
      // AuthRepository comes first and ProfileRepository second; each cast throws on a resolved
      // object of another type.
      return CurrentProfileUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository)
   }
}
