/*
 * Koin definition that assembles CompleteRegistrationUseCase from four services in the scope
 * captured at construction: the auth and profile repositories, the argument validator and the
 * analytics tracker, which the use case receives under the name logger. Nothing comes from the
 * caller, and a missing registration for any of the four makes the whole resolution fail.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.repository.ProfileRepository
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.profile.CompleteRegistrationUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds a CompleteRegistrationUseCase from four registry lookups. Injection parameters are ignored.
 */
internal class CompleteRegistrationUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> CompleteRegistrationUseCase {
  override operator fun invoke(it: DefinitionParameters): CompleteRegistrationUseCase {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.get<AuthRepository>()
    // Lookups run in the order written. If one throws, the later ones are never attempted.
    val profileRepository = scope.get<ProfileRepository>()
    // ArgumentValidator must also have a definition in the context for this lookup to succeed.
    val argumentValidator = scope.get<ArgumentValidator>()
    val analyticsTracker = scope.get<AnalyticsTracker>()
    // All four are fetched on every call, so sharing follows each type's registration. Named
    // arguments keep this independent of constructor order.
    return CompleteRegistrationUseCase(
      authRepository = authRepository,
      profileRepository = profileRepository,
      argumentValidator = argumentValidator,
      logger = analyticsTracker
    )
  }
}
