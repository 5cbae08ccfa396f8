package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ConnectionOpener from the Koin instance registry.
class ConnectionOpenerProvider(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Scope,
    private val function: () -> DefinitionParameters
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The lookup key pairs the qualifier with ConnectionOpener::class, and the untyped result must
     * be cast by the caller.
     */
    override fun invoke(): Any? {
        return scope.getKoin()
            .getScope(parameters.id)
            .get(
                ConnectionOpener::class,
                qualifier,
                function
            )
    }
}
