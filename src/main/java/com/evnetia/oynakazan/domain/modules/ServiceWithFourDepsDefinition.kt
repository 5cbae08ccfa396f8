package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.repository.AccountRepository
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.usecase.account.AccountUseCase
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds an AccountUseCase from four registry lookups. Injection parameters are ignored.
 */
internal class ServiceWithFourDepsDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, AccountUseCase> {
  override operator fun invoke(it: ParameterList): AccountUseCase {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.koinContext.instanceRegistry.resolve<AuthRepository>(InstanceRequest("", AuthRepository::class, null, emptyParameterDefinition()))
    // Lookups run in the order written. If one throws, the later ones are never attempted.
    val accountRepository = scope.koinContext.instanceRegistry.resolve<AccountRepository>(InstanceRequest("", AccountRepository::class, null, emptyParameterDefinition()))
    val argumentValidator = scope.koinContext.instanceRegistry.resolve<ArgumentValidator>(InstanceRequest("", ArgumentValidator::class, null, emptyParameterDefinition()))
    val analyticsTracker = scope.koinContext.instanceRegistry.resolve<AnalyticsTracker>(InstanceRequest("", AnalyticsTracker::class, null, emptyParameterDefinition()))
    // All four are fetched on every call, so sharing follows each type's registration. Named
    // arguments keep this independent of constructor order.
    return AccountUseCase(
      authRepository = authRepository,
      accountRepository = accountRepository,
      argumentValidator = argumentValidator,
      analyticsTracker = analyticsTracker
    )
  }
}
