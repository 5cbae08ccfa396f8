/*
 * Builds a ParamTransferUseCase for Koin from three dependencies looked up by type in the scope it
 * was given at construction. The scope is kept for the object's lifetime and queried again on
 * every call, so each call returns a new use case.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import com.evnetia.oynakazan.domain.transfer.ParamTransferUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition that builds a ParamTransferUseCase. The parameter list passed at the injection
 * site plays no part in construction.
 */
internal class ParamTransferUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> ParamTransferUseCase {
  override operator fun invoke(it: DefinitionParameters): ParamTransferUseCase {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.get<AuthRepository>()
    // The lookups run in order, and an unregistered type makes scope.get throw before the
    // constructor is reached.
    val earningsRepository = scope.get<EarningsRepository>()
    // The tracker is handed to the constructor under its logger parameter.
    val analyticsTracker = scope.get<AnalyticsTracker>()
    // Lookups run on every call, so whether the three instances are shared follows how each type
    // is registered. Named arguments keep this independent of constructor order.
    return ParamTransferUseCase(
      authRepository = authRepository,
      earningsRepository = earningsRepository,
      logger = analyticsTracker
    ) 
  }
}
