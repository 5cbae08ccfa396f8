package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar

// Resolves a ConnectionListenerRegistrar from the Koin instance registry.
class ConnectionListenerRegistrarProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The chain runs again on every invoke, and the result is typed Any?, so callers must cast it
     * to ConnectionListenerRegistrar.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                ConnectionListenerRegistrar::class,
                parameters,
                function
            ))
    }
}
