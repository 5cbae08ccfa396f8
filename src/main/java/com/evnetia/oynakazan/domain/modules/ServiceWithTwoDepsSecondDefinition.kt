package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpiresSoon
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds an IsAccessTokenExpiresSoon from two registry lookups. Injection parameters are ignored.
 */
internal class ServiceWithTwoDepsSecondDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, IsAccessTokenExpiresSoon> {
  override operator fun invoke(it: ParameterList): IsAccessTokenExpiresSoon {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.koinContext.instanceRegistry.resolve<StatsRepository>(InstanceRequest("", StatsRepository::class, null, emptyParameterDefinition()))
    val analyticsTracker = scope.koinContext.instanceRegistry.resolve<AnalyticsTracker>(InstanceRequest("", AnalyticsTracker::class, null, emptyParameterDefinition()))
    // Both instances are fetched on every call, so whether they are shared depends on how each
    // type is registered.
    return IsAccessTokenExpiresSoon(
      statsRepository = statsRepository,
      analyticsTracker = analyticsTracker
    ) 
  }
}
