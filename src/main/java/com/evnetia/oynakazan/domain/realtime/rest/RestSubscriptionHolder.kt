package com.evnetia.oynakazan.domain.realtime.rest

import com.evnetia.oynakazan.domain.repository.Marker

/**
 * Only stores the Marker; this class declares no members.
 */
class RestSubscriptionHolder (private val restSubscriber: Marker)
    : org.koin.f.a_2 {
}
