/*
 * Creates a GetAccessToken each time invoke is called, taking its one repository from the scope
 * supplied at construction; the DefinitionParameters argument is never read.
 */
package com.evnetia.oynakazan.domain.modules

import com.evnetia.oynakazan.domain.repository.StatsRepository
import com.evnetia.oynakazan.domain.usecase.token.GetAccessToken
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ServiceWithOneDepAltDefinition(private val scope: Scope) : Function1<DefinitionParameters, GetAccessToken> {
  override operator fun invoke(it: DefinitionParameters): GetAccessToken {
    // Resolved from the Koin context without a name, scope or parameters.
    val statsRepository = scope.get<StatsRepository>()
    // The resolved StatsRepository is passed in as refreshTokenRepository.
    return GetAccessToken(refreshTokenRepository = statsRepository) 
  }
}
