/*
 * Wraps a lookup as a no-argument function: each call gets a ServerTimeOffsetFetcher from the
 * scope whose id matches the held scope, with the stored qualifier and parameter supplier.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ServerTimeOffsetFetcher from the Koin instance registry.
class ServerTimeOffsetFetcherProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    override fun invoke(): Any? {
        // Scope resolution by id goes through the Koin instance, not the held Scope object; the
        // result is untyped and cast by callers.
        return component.getKoin()
            .getScope(scope.id)
            .get(
                ServerTimeOffsetFetcher::class,
                qualifier,
                parameters
            )
    }
}
