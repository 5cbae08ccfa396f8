package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionListenerRegistrar from the Koin instance registry.
class ConnectionListenerRegistrarProvider(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Scope,
    private val function: () -> DefinitionParameters
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The chain runs again on every invoke, and the result is typed Any?, so callers must cast it
     * to ConnectionListenerRegistrar.
     */
    override fun invoke(): Any? {
        return scope.getKoin()
            .getScope(parameters.id)
            .get(
                ConnectionListenerRegistrar::class,
                qualifier,
                function
            )
    }
}
