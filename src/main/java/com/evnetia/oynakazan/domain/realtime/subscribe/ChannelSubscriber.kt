/*
 * Keeps the injected RealtimeClient privately and exposes no members.
 */
package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient
import org.koin.core.component.KoinComponent

class ChannelSubscriber(private val subscriber: RealtimeClient): KoinComponent {
}
