package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.repository.EarningsRepository
import com.evnetia.oynakazan.domain.transfer.ParamTransferUseCase
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Koin definition that builds a ParamTransferUseCase. The parameter list passed at the injection
 * site plays no part in construction.
 */
internal class ServiceWithThreeDepsDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, ParamTransferUseCase> {
  override operator fun invoke(it: ParameterList): ParamTransferUseCase {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.koinContext.instanceRegistry.resolve<AuthRepository>(InstanceRequest("", AuthRepository::class, null, emptyParameterDefinition()))
    val earningsRepository = scope.koinContext.instanceRegistry.resolve<EarningsRepository>(InstanceRequest("", EarningsRepository::class, null, emptyParameterDefinition()))
    val analyticsTracker = scope.koinContext.instanceRegistry.resolve<AnalyticsTracker>(InstanceRequest("", AnalyticsTracker::class, null, emptyParameterDefinition()))
    // Lookups run on every call, so whether the three instances are shared follows how each type
    // is registered. Named arguments keep this independent of constructor order.
    return ParamTransferUseCase(
      authRepository = authRepository,
      earningsRepository = earningsRepository,
      analyticsTracker = analyticsTracker
    ) 
  }
}
