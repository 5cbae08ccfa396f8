package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionCloser

// Resolves a ConnectionCloser from the Koin instance registry.
class ConnectionCloserProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The chain is evaluated anew per call, and callers receive Any? rather than a
     * ConnectionCloser, so they must cast.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                ConnectionCloser::class,
                parameters,
                function
            ))
    }
}
