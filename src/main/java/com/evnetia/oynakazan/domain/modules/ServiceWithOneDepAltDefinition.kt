package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.GetAccessToken
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds a GetAccessToken from the registry alone. Injection parameters are ignored.
 */
internal class ServiceWithOneDepAltDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, GetAccessToken> {
  override operator fun invoke(it: ParameterList): GetAccessToken {
    // Resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.koinContext.instanceRegistry.resolve<StatsRepository>(InstanceRequest("", StatsRepository::class, null, emptyParameterDefinition()))
    // StatsRepository is looked up on every call rather than held by this definition.
    return GetAccessToken(statsRepository = statsRepository) 
  }
}
