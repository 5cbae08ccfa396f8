/*
 * Gives Koin a SessionUseCase: on every call it asks the scope held since construction for an
 * AuthRepository and constructs a new use case around it.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.repository.AuthRepository
import com.evnetia.oynakazan.domain.auth.SessionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Although this takes a parameter list, it builds a SessionUseCase from the registry alone,
 * and anything passed at injection is ignored.
 */
internal class SessionUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> SessionUseCase {
  /**
   * The lookup runs on each call, so whether use cases share one repository follows how
   * AuthRepository is registered.
   */
  override operator fun invoke(it: DefinitionParameters): SessionUseCase {
    // Resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.get<AuthRepository>()
    // AuthRepository must be registered before this runs.
    return SessionUseCase(authRepository = authRepository)
  }
}
