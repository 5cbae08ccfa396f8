/*
 * Koin definition that builds a ParamEarningsLabelsProvider on the EarningsRepository from the
 * scope given at construction; every resolution uses that same captured scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.transfer.ParamEarningsLabelsProvider
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds a ParamEarningsLabelsProvider from the registry alone. Injection parameters are ignored.
 */
internal class ParamEarningsLabelsProviderDefinition(private val scope: Scope) : (DefinitionParameters) -> ParamEarningsLabelsProvider {
  /**
   * A missing EarningsRepository definition makes Koin fail this call before the provider is
   * built.
   */
  override operator fun invoke(it: DefinitionParameters): ParamEarningsLabelsProvider {
    // Resolved from the Koin context without a name, scope or parameters.
    val earningsRepository = scope.get<EarningsRepository>()
    // EarningsRepository must be registered before this runs. It is looked up anew on each call.
    return ParamEarningsLabelsProvider(earningsRepository = earningsRepository) 
  }
}
