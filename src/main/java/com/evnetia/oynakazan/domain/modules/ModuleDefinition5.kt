package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.profile.ProfileUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the AuthRepository and the ProfileRepository from the context.
class ModuleDefinition5(private val scope: a_2) : Lambda<ProfileUseCase>(1), Function1<org.koin.b.c.a_2, ProfileUseCase> {
   /**
    * The parameter list is ignored, so callers pass nothing.
    */
   override fun invoke(it: org.koin.b.c.a_2): ProfileUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      val profileRepository: Any = scope.f().a().a(d("", ProfileRepository::class, null, org.koin.b.c.b_2.a()))
      // AuthRepository comes first and ProfileRepository second; either cast throws if the context
      // returns an object of another type.
      return ProfileUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository)
   }
}
