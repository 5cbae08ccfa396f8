package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.domain.MessageErrorException
import io.reactivex.functions.Predicate

// Retries unless the error carries a message from the server.
internal object FetchPresetRetryPredicate : Predicate<Throwable> {
    /**
     * True for every error except one that mapUnauthorized turns into MessageErrorException.
     */
    override fun test(it: Throwable): Boolean =
        it.mapUnauthorized() !is MessageErrorException
}
