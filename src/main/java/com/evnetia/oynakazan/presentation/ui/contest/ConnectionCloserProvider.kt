/*
 * Works as a function object that returns a ConnectionCloser on each call, looked up by the stored
 * scope's id, optional qualifier and parameter supplier.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionCloser
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionCloser from the Koin instance registry.
class ConnectionCloserProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    override fun invoke(): Any? {
        // The parameters lambda is passed to Koin uncalled, so Koin only builds the
        // DefinitionParameters during this resolution; the result comes back as Any?.
        return component.getKoin()
            .getScope(scope.id)
            .get(
                ConnectionCloser::class,
                qualifier,
                parameters
            )
    }
}
