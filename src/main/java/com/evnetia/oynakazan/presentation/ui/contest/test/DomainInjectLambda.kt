/*
 * Lazily resolves an AnalyticsTracker from Koin, preferring the given scope and otherwise the
 * component's own Koin container; an empty name means an unqualified lookup.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.content.ComponentCallbacks
import com.evnetia.oynakazan.domain.AnalyticsTracker
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Implementing () -> AnalyticsTracker lets an instance be handed anywhere a tracker provider
 * function is expected. The component's container is used only when scope is null.
 */
class DomainInjectLambda(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : () -> AnalyticsTracker {

    // Looks up the AnalyticsTracker instance in the Koin context of the component
    override fun invoke(): AnalyticsTracker =
        scope?.get(AnalyticsTracker::class, if (name.isEmpty()) null else named(name), parameters)
            ?: callbacks.getKoin().get(AnalyticsTracker::class, if (name.isEmpty()) null else named(name), parameters)

}
