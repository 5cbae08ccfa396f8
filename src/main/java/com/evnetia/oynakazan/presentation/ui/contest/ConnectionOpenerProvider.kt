package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener

// Resolves a ConnectionOpener from the Koin instance registry.
class ConnectionOpenerProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * The lookup key pairs the qualifier with ConnectionOpener::class, and the untyped result must
     * be cast by the caller.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                ConnectionOpener::class,
                parameters,
                function
            ))
    }
}
