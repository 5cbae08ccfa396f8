package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.profile.SetReferralUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.b.b.d
import org.koin.c.a.a_2

// Koin definition: resolves the four dependencies of the use case from the context.
class ModuleDefinition7(private val scope: a_2) : Lambda<SetReferralUseCase>(1), Function1<org.koin.b.c.a_2, SetReferralUseCase> {
   /**
    * The parameter list goes unused; all four dependencies are resolved one after another, in the
    * order the constructor takes them.
    */
   override fun invoke(it: org.koin.b.c.a_2): SetReferralUseCase {
      val authRepository: Any = scope.f().a().a(d("", AuthRepository::class, null, org.koin.b.c.b_2.a()))
      val profileRepository: Any = scope.f().a().a(d("", ProfileRepository::class, null, org.koin.b.c.b_2.a()))
      val argumentValidator: Any = scope.f().a().a(d("", ArgumentValidator::class, null, org.koin.b.c.b_2.a()))
      val analyticsTracker: Any = scope.f().a().a(d("", AnalyticsTracker::class, null, org.koin.b.c.b_2.a()))
      // The argument order is auth repository, profile repository, validator, then tracker; any
      // cast throws if its object has a different type.
      return SetReferralUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository, argumentValidator as ArgumentValidator, analyticsTracker as AnalyticsTracker)
   }
}
