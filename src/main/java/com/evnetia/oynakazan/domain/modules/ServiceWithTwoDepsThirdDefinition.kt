package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.IsRefreshTokenExpired
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds an IsRefreshTokenExpired from two registry lookups. Injection parameters are ignored.
 */
internal class ServiceWithTwoDepsThirdDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, IsRefreshTokenExpired> {
  override operator fun invoke(it: ParameterList): IsRefreshTokenExpired {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.koinContext.instanceRegistry.resolve<StatsRepository>(InstanceRequest("", StatsRepository::class, null, emptyParameterDefinition()))
    val analyticsTracker = scope.koinContext.instanceRegistry.resolve<AnalyticsTracker>(InstanceRequest("", AnalyticsTracker::class, null, emptyParameterDefinition()))
    // StatsRepository and AnalyticsTracker must both be registered before this runs. Named
    // arguments keep the call valid if the constructor order changes.
    return IsRefreshTokenExpired(
      statsRepository = statsRepository,
      analyticsTracker = analyticsTracker
    ) 
  }
}
