/*
 * Gives a zero-argument function that resolves a ConnectionOpener anew on each call, looking up
 * the scope by the held scope's id and passing the qualifier and parameter supplier through.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionOpener from the Koin instance registry.
class ConnectionOpenerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    override fun invoke(): Any? {
        // A null qualifier selects the unqualified definition; the value is returned as Any? and
        // needs a cast by the caller.
        return component.getKoin()
            .getScope(scope.id)
            .get(
                ConnectionOpener::class,
                qualifier,
                parameters
            )
    }
}
