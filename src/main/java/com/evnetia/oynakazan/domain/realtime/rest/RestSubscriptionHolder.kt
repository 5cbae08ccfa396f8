/*
 * Keeps the injected Marker privately and exposes no members.
 */
package com.evnetia.oynakazan.domain.realtime.rest

import com.evnetia.oynakazan.domain.repository.Marker
import org.koin.core.component.KoinComponent

class RestSubscriptionHolder (private val restSubscriber: Marker)
    : KoinComponent {
}
