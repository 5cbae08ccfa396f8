package com.evnetia.oynakazan.domain.realtime.subscribe

import com.evnetia.oynakazan.domain.repository.RealtimeClient

/**
 * Only holds the client; this class declares no members.
 */
class ChannelSubscriber(private val subscriber: RealtimeClient): org.koin.f.a_2 {
}
