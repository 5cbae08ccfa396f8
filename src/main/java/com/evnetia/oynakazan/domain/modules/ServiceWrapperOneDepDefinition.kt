package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.transfer.ParamEarningsLabelsProvider
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds a ParamEarningsLabelsProvider from the registry alone. Injection parameters are ignored.
 */
internal class ServiceWrapperOneDepDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, ParamEarningsLabelsProvider> {
  override operator fun invoke(it: ParameterList): ParamEarningsLabelsProvider {
    // Resolved from the Koin context without a name, scope or parameters.
    val earningsRepository = scope.koinContext.instanceRegistry.resolve<EarningsRepository>(InstanceRequest("", EarningsRepository::class, null, emptyParameterDefinition()))
    // EarningsRepository must be registered before this runs. It is looked up anew on each call.
    return ParamEarningsLabelsProvider(earningsRepository = earningsRepository) 
  }
}
