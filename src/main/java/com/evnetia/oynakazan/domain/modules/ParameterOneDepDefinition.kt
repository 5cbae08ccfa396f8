package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.usecase.auth.AuthSessionUseCase
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Although this takes a parameter list, it builds an AuthSessionUseCase from the registry alone,
 * and anything passed at injection is ignored.
 */
internal class ParameterOneDepDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, AuthSessionUseCase> {
  override operator fun invoke(it: ParameterList): AuthSessionUseCase {
    // Resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.koinContext.instanceRegistry.resolve<AuthRepository>(InstanceRequest("", AuthRepository::class, null, emptyParameterDefinition()))
    // AuthRepository must be registered before this runs.
    return AuthSessionUseCase(authRepository = authRepository)
  }
}
