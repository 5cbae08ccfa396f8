/*
 * Creates an IsAccessTokenExpired each time invoke is called, taking a StatsRepository and an
 * AnalyticsTracker from the scope supplied at construction; the DefinitionParameters argument is
 * never read, so callers cannot provide either dependency.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpired
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ServiceWithTwoDepsAltDefinition(private val scope: Scope) : Function1<DefinitionParameters, IsAccessTokenExpired> {
  override operator fun invoke(it: DefinitionParameters): IsAccessTokenExpired {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.get<StatsRepository>()
    // Resolution fails if no AnalyticsTracker definition is reachable from this scope.
    val analyticsTracker = scope.get<AnalyticsTracker>()
    return IsAccessTokenExpired(
      refreshTokenRepository = statsRepository,
      logger = analyticsTracker
    ) 
  }
}
