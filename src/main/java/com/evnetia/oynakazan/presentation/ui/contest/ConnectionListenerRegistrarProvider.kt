/*
 * A callable with no arguments that asks the component's Koin instance, on every invocation, for a
 * ConnectionListenerRegistrar in the scope with the stored scope's id, with the stored qualifier
 * and parameters.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionListenerRegistrar from the Koin instance registry.
class ConnectionListenerRegistrarProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    /**
     * The chain runs getKoin, then getScope by id, then get, and returns Any?, so the caller casts
     * it before registering listeners.
     */
    override fun invoke(): Any? {
        return component.getKoin()
            .getScope(scope.id)
            .get(
                ConnectionListenerRegistrar::class,
                qualifier,
                parameters
            )
    }
}
