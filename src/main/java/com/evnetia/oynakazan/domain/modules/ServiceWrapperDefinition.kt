package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.transfer.BankEarningsLabelsProvider
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds a BankEarningsLabelsProvider from the registry alone. Injection parameters are ignored.
 */
internal class ServiceWrapperDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, BankEarningsLabelsProvider> {
  override operator fun invoke(it: ParameterList): BankEarningsLabelsProvider {
    // Resolved from the Koin context without a name, scope or parameters.
    val earningsRepository = scope.koinContext.instanceRegistry.resolve<EarningsRepository>(InstanceRequest("", EarningsRepository::class, null, emptyParameterDefinition()))
    // EarningsRepository is looked up on every call, so whether it is shared follows its own
    // registration.
    return BankEarningsLabelsProvider(earningsRepository = earningsRepository) 
  }
}
