package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a MessageChannelSubscriber from the Koin instance registry.
class MessageChannelSubscriberProvider(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Scope,
    private val function: () -> DefinitionParameters
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * Every invoke performs a fresh lookup, and the result must be cast to
     * MessageChannelSubscriber before use.
     */
    override fun invoke(): Any? {
        return scope.getKoin()
            .getScope(parameters.id)
            .get(
                MessageChannelSubscriber::class,
                qualifier,
                function
            )
    }
}
