package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.profile.SetReferralUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the four dependencies of the use case from the context.
class ModuleDefinition7(private val scope: Scope) : Lambda<SetReferralUseCase>(1), Function1<DefinitionParameters, SetReferralUseCase> {
   /**
    * The parameter list goes unused; all four dependencies are resolved one after another, in the
    * order the constructor takes them.
    */
   override fun invoke(it: DefinitionParameters): SetReferralUseCase {
      val authRepository: Any = scope.get<AuthRepository>()
      val profileRepository: Any = scope.get<ProfileRepository>()
      val argumentValidator: Any = scope.get<ArgumentValidator>()
      val analyticsTracker: Any = scope.get<AnalyticsTracker>()
      // The argument order is auth repository, profile repository, validator, then tracker; any
      // cast throws if its object has a different type.
      return SetReferralUseCase(authRepository as AuthRepository, profileRepository as ProfileRepository, argumentValidator as ArgumentValidator, analyticsTracker as AnalyticsTracker)
   }
}
