/*
 * Gives Koin a SetReferralUseCase built from two repositories, an ArgumentValidator and an
 * AnalyticsTracker, all looked up by type in the scope held since construction. Each call repeats
 * the four lookups and creates a new use case.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.profile.SetReferralUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the four dependencies of the use case from the context.
class SetReferralUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> SetReferralUseCase {
   /**
    * The parameter list goes unused; all four dependencies are resolved one after another, in the
    * order the constructor takes them.
    */
   override fun invoke(it: DefinitionParameters): SetReferralUseCase {
      // The lookups run in sequence, so the first unregistered type throws and the later lookups
      // never run.
      val authRepository = scope.get<AuthRepository>()
      val profileRepository = scope.get<ProfileRepository>()
      // The username and SMS definitions look up the same validator type, so all of them get
      // whatever its registration provides.
      val argumentValidator = scope.get<ArgumentValidator>()
      val analyticsTracker = scope.get<AnalyticsTracker>()
      // The argument order is auth repository, profile repository, validator, then tracker.
      return SetReferralUseCase(authRepository, profileRepository, argumentValidator, analyticsTracker)
   }
}
