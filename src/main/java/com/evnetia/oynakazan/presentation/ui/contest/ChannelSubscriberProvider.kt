/*
 * A no-argument function object: each call resolves ChannelSubscriber again through the
 * component's Koin instance, using the held scope's id, qualifier and parameter supplier.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelSubscriber
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ChannelSubscriber from the Koin instance registry.
class ChannelSubscriberProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    /**
     * The scope is looked up again by its id rather than used directly, and callers must cast the
     * untyped Any? result to ChannelSubscriber.
     */
    override fun invoke(): Any? {
        return component.getKoin()
            .getScope(scope.id)
            .get(
                ChannelSubscriber::class,
                qualifier,
                parameters
            )
    }
}
