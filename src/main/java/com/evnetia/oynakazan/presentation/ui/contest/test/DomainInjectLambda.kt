package com.evnetia.oynakazan.presentation.ui.contest.test

import android.content.ComponentCallbacks
import com.evnetia.oynakazan.domain.AnalyticsTracker
import org.koin.a.a.a.a_2
import org.koin.b.b.d
import org.koin.b.f.b_2

/**
 * Defers the tracker lookup until invoke() runs; every call performs the lookup again against the
 * component's Koin context.
 */
class DomainInjectLambda(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val qualifier: b_2?,
    private val parameters: (() -> Any)?
) : () -> AnalyticsTracker {

    // Looks up the AnalyticsTracker instance in the Koin context of the component
    override fun invoke(): AnalyticsTracker =
        a_2.a(callbacks).a().a(d(name, AnalyticsTracker::class, qualifier, parameters))

}
