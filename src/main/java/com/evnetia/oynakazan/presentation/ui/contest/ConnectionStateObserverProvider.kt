package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver

// Resolves a ConnectionStateObserver from the Koin instance registry.
class ConnectionStateObserverProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The qualifier, parameters and function are passed unchanged with
     * ConnectionStateObserver::class; the returned Any? must be cast by callers.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                ConnectionStateObserver::class,
                parameters,
                function
            ))
    }
}
