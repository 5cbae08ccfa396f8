/*
 * Creates an IsRefreshTokenExpired each time invoke is called, taking a StatsRepository and an
 * AnalyticsTracker from the scope supplied at construction; the DefinitionParameters argument is
 * never read, so nothing passed by the caller changes the result.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.IsRefreshTokenExpired
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ServiceWithTwoDepsThirdDefinition(private val scope: Scope) : Function1<DefinitionParameters, IsRefreshTokenExpired> {
  override operator fun invoke(it: DefinitionParameters): IsRefreshTokenExpired {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.get<StatsRepository>()
    val analyticsTracker = scope.get<AnalyticsTracker>()
    // The repository fills refreshTokenRepository and the tracker fills logger.
    return IsRefreshTokenExpired(
      refreshTokenRepository = statsRepository,
      logger = analyticsTracker
    ) 
  }
}
