/*
 * Koin definition that builds an IsSignedInUseCase on the AuthRepository resolved from the scope
 * captured at construction, looked up again each time so sharing follows that repository's
 * registration.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.auth.IsSignedInUseCase
import com.evnetia.oynakazan.domain.repository.AuthRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds an IsSignedInUseCase from the registry alone. Any injection parameters are ignored.
 */
internal class IsSignedInUseCaseDefinition(private val scope: Scope) : (DefinitionParameters) -> IsSignedInUseCase {
  override operator fun invoke(it: DefinitionParameters): IsSignedInUseCase {
    // Resolved from the Koin context without a name, scope or parameters.
    val authRepository = scope.get<AuthRepository>()
    // AuthRepository must already be registered in the context when this runs.
    return IsSignedInUseCase(authRepository = authRepository) 
  }
}
