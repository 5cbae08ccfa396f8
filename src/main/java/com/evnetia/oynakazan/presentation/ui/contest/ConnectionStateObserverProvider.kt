package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionStateObserver from the Koin instance registry.
class ConnectionStateObserverProvider(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Scope,
    private val function: () -> DefinitionParameters
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The qualifier, parameters and function are passed unchanged with
     * ConnectionStateObserver::class; the returned Any? must be cast by callers.
     */
    override fun invoke(): Any? {
        return scope.getKoin()
            .getScope(parameters.id)
            .get(
                ConnectionStateObserver::class,
                qualifier,
                function
            )
    }
}
