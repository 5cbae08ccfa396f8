package com.evnetia.oynakazan.presentation.ui.contest

import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves a ServerTimeOffsetFetcher from the Koin instance registry.
class ServerTimeOffsetFetcherProvider(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Scope,
    private val function: () -> DefinitionParameters
) : kotlin.jvm.internal.Lambda<Any?>(0), () -> Any? {

    /**
     * Each invoke repeats the lookup with the same four arguments; the Any? result needs a cast to
     * ServerTimeOffsetFetcher.
     */
    override fun invoke(): Any? {
        return scope.getKoin()
            .getScope(parameters.id)
            .get(
                ServerTimeOffsetFetcher::class,
                qualifier,
                function
            )
    }
}
