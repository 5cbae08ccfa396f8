/*
 * Koin definition that uses the scope given at construction to build a BankEarningsLabelsProvider
 * with an EarningsRepository as its only dependency; every resolution goes through that same
 * captured scope.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.transfer.BankEarningsLabelsProvider
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds a BankEarningsLabelsProvider from the registry alone. Injection parameters are ignored.
 */
internal class BankEarningsLabelsProviderDefinition(private val scope: Scope) : (DefinitionParameters) -> BankEarningsLabelsProvider {
  /**
   * Koin fails this call if no EarningsRepository can be resolved from the scope.
   */
  override operator fun invoke(it: DefinitionParameters): BankEarningsLabelsProvider {
    // Resolved from the Koin context without a name, scope or parameters.
    val earningsRepository = scope.get<EarningsRepository>()
    // EarningsRepository is looked up on every call, so whether it is shared follows its own
    // registration.
    return BankEarningsLabelsProvider(earningsRepository = earningsRepository) 
  }
}
