package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionStateObserver from the Koin instance registry.
class ConnectionStateObserverProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    /**
     * The qualifier and parameters are passed unchanged with
     * ConnectionStateObserver::class; the returned Any? must be cast by callers.
     */
    override fun invoke(): Any? {
        return component.getKoin()
            .getScope(scope.id)
            .get(
                ConnectionStateObserver::class,
                qualifier,
                parameters
            )
    }
}
