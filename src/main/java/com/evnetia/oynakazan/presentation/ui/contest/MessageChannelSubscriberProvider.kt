/*
 * Acts as a function object that, on each call, resolves a MessageChannelSubscriber through the
 * component's Koin instance, in the scope matching the stored scope's id, with the stored
 * qualifier and parameters.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a MessageChannelSubscriber from the Koin instance registry.
class MessageChannelSubscriberProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val scope: Scope,
    private val parameters: () -> DefinitionParameters
) : () -> Any? {

    /**
     * The lookup happens at call time rather than at construction, and the Any? result must be
     * cast by the caller.
     */
    override fun invoke(): Any? {
        return component.getKoin()
            .getScope(scope.id)
            .get(
                MessageChannelSubscriber::class,
                qualifier,
                parameters
            )
    }
}
