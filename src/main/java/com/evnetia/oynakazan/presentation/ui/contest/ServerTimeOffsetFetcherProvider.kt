package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher

// Resolves a ServerTimeOffsetFetcher from the Koin instance registry.
class ServerTimeOffsetFetcherProvider(
    private val scope: org.koin.f.a_2,
    private val qualifier: String,
    private val parameters: org.koin.b.f.b_2,
    private val function: () -> Any?
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * Each invoke repeats the lookup with the same four arguments; the Any? result needs a cast to
     * ServerTimeOffsetFetcher.
     */
    override fun invoke(): Any? {
        return scope.d()
            .a()
            .a( org.koin.b.b.d(
                qualifier,
                ServerTimeOffsetFetcher::class,
                parameters,
                function
            ))
    }
}
