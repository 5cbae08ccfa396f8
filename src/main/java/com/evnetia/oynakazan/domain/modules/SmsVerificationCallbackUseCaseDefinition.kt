/*
 * Gives Koin a SmsVerificationCallbackUseCase made from an AuthRepository and an
 * ArgumentValidator, both found by type in the scope held since construction. The class is
 * internal, so only this module can name it.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.ArgumentValidator
import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.auth.SmsVerificationCallbackUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds a SmsVerificationCallbackUseCase from two registry lookups. Injection parameters are ignored.
 */
internal class SmsVerificationCallbackUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> SmsVerificationCallbackUseCase {
  /**
   * Each call repeats both lookups and returns a new use case.
   */
  override operator fun invoke(it: DefinitionParameters): SmsVerificationCallbackUseCase {
    // Each dependency is resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.get<AuthRepository>()
    // ArgumentValidator comes from the registry here, so the instance used depends on how it is
    // registered, not on this definition.
    val argumentValidator = scope.get<ArgumentValidator>()
    // Named arguments tie each value to its constructor parameter, so reordering that constructor
    // does not silently swap them.
    return SmsVerificationCallbackUseCase(
      authRepository = authRepository,
      argumentValidator = argumentValidator
    )
  }
}
