package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.IsAccessTokenExpired
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds an IsAccessTokenExpired. Only the registry supplies its dependencies, and any injection
 * parameters are ignored.
 */
internal class ServiceWithTwoDepsAltDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, IsAccessTokenExpired> {
  override operator fun invoke(it: ParameterList): IsAccessTokenExpired {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.koinContext.instanceRegistry.resolve<StatsRepository>(InstanceRequest("", StatsRepository::class, null, emptyParameterDefinition()))
    // This lookup runs after the StatsRepository lookup, so if that one throws, this one is never
    // attempted.
    val analyticsTracker = scope.koinContext.instanceRegistry.resolve<AnalyticsTracker>(InstanceRequest("", AnalyticsTracker::class, null, emptyParameterDefinition()))
    return IsAccessTokenExpired(
      statsRepository = statsRepository,
      analyticsTracker = analyticsTracker
    ) 
  }
}
