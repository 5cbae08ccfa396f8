package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.profile.UpdateUsernameUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the four dependencies of the use case from the context.
class ModuleDefinition8(private val scope: a_2) : Lambda<UpdateUsernameUseCase>(1), Function1<org.koin.b.c.a_2, UpdateUsernameUseCase> {
   /**
    * The parameter list goes unused; the four dependencies are resolved in turn, in constructor
    * order.
    */
   override fun invoke(it: org.koin.b.c.a_2): UpdateUsernameUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      val profileRepository: Any = scope.f().a().a(d("", ProfileRepository::class, null, org.koin.b.c.b_2.a()))
      val argumentValidator: Any = scope.f().a().a(d("", ArgumentValidator::class, null, org.koin.b.c.b_2.a()))
      val analyticsTracker: Any = scope.f().a().a(d("", AnalyticsTracker::class, null, org.koin.b.c.b_2.a()))
      // The order must stay auth repository, profile repository, validator, then tracker; a
      // resolved object of another type makes its cast throw.
      return UpdateUsernameUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository, argumentValidator as ArgumentValidator, analyticsTracker as AnalyticsTracker)
   }
}
