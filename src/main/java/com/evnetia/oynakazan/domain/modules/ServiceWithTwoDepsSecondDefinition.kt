/*
 * Creates an IsAccessTokenExpiresSoon each time invoke is called, taking a StatsRepository and an
 * AnalyticsTracker from the scope held since construction; the DefinitionParameters argument is
 * never read, so both dependencies always come from that scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpiresSoon
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ServiceWithTwoDepsSecondDefinition(private val scope: Scope) : Function1<DefinitionParameters, IsAccessTokenExpiresSoon> {
  override operator fun invoke(it: DefinitionParameters): IsAccessTokenExpiresSoon {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.get<StatsRepository>()
    val analyticsTracker = scope.get<AnalyticsTracker>()
    // The repository fills refreshTokenRepository and the tracker fills logger.
    return IsAccessTokenExpiresSoon(
      refreshTokenRepository = statsRepository,
      logger = analyticsTracker
    ) 
  }
}
