package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.usecase.auth.ValidatedAuthUseCase
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterList
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition

/**
 * Builds a ValidatedAuthUseCase from two registry lookups. Injection parameters are ignored.
 */
internal class ServiceWithTwoDepsDefinition(private val scope: ModuleDefinition) : Function1<ParameterList, ValidatedAuthUseCase> {
  override operator fun invoke(it: ParameterList): ValidatedAuthUseCase {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.koinContext.instanceRegistry.resolve<AuthRepository>(InstanceRequest("", AuthRepository::class, null, emptyParameterDefinition()))
    // ArgumentValidator comes from the registry here, so the instance used depends on how it is
    // registered, not on this definition.
    val argumentValidator = scope.koinContext.instanceRegistry.resolve<ArgumentValidator>(InstanceRequest("", ArgumentValidator::class, null, emptyParameterDefinition()))
    return ValidatedAuthUseCase(
      authRepository = authRepository,
      argumentValidator = argumentValidator
    )
  }
}
