/*
 * Gives Koin an UpdateUsernameUseCase built from two repositories, an ArgumentValidator and an
 * AnalyticsTracker, all resolved by type from the scope held since construction. Every call
 * repeats the lookups and creates a new use case.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.profile.UpdateUsernameUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

// Koin definition: resolves the four dependencies of the use case from the context.
class UpdateUsernameUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> UpdateUsernameUseCase {
   /**
    * The parameter list goes unused; the four dependencies are resolved in turn, in constructor
    * order.
    */
   override fun invoke(it: DefinitionParameters): UpdateUsernameUseCase {
      // If one type is not registered, its scope.get throws and the lookups after it never run.
      val authRepository = scope.get<AuthRepository>()
      val profileRepository = scope.get<ProfileRepository>()
      val argumentValidator = scope.get<ArgumentValidator>()
      // The tracker is resolved by type alone, with no name or qualifier, the same way the
      // referral definition resolves it.
      val analyticsTracker = scope.get<AnalyticsTracker>()
      // The order must stay auth repository, profile repository, validator, then tracker.
      return UpdateUsernameUseCase(authRepository, profileRepository, argumentValidator, analyticsTracker)
   }
}
