package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber

// Resolves a MessageChannelSubscriber from the Koin instance registry.
class MessageChannelSubscriberProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * Every invoke performs a fresh lookup, and the result must be cast to
     * MessageChannelSubscriber before use.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                MessageChannelSubscriber::class,
                parameters,
                function
            ))
    }
}
