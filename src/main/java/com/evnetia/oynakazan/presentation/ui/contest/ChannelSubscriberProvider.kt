package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelSubscriber
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ChannelSubscriber from the Koin instance registry.
class ChannelSubscriberProvider(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Scope,
    private val function: () -> DefinitionParameters
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * Nothing here is cached: each call repeats the chain, and the Any? it returns must be cast to
     * ChannelSubscriber.
     */
    override fun invoke(): Any? {
        return scope.getKoin()
            .getScope(parameters.id)
            .get(
                ChannelSubscriber::class,
                qualifier,
                function
            )
    }
}
