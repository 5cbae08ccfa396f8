package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelSubscriber

// Resolves a ChannelSubscriber from the Koin instance registry.
class ChannelSubscriberProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * Nothing here is cached: each call repeats the chain, and the Any? it returns must be cast to
     * ChannelSubscriber.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                ChannelSubscriber::class,
                parameters,
                function
            ))
    }
}
