package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.IsSignedInUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds an IsSignedInUseCase from the registry alone. Any injection parameters are ignored.
 */
internal class ServiceWithOneDepDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, IsSignedInUseCase> {
  override operator fun invoke(it: ParameterList): IsSignedInUseCase {
    // Resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.koinContext.instanceRegistry.resolve<AuthRepository>(InstanceRequest("", AuthRepository::class, null, emptyParameterDefinition()))
    // AuthRepository must already be registered in the context when this runs.
    return IsSignedInUseCase(authRepository = authRepository) 
  }
}
