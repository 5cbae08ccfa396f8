package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.domain.MessageErrorException
import io.reactivex.functions.Predicate

// Retries unless the error carries a message from the server.
internal object JoinRetryPredicate : Predicate<Throwable> {
    /**
     * True for any error except a MessageErrorException after mapUnauthorized.
     */
    override fun test(it: Throwable): Boolean =
        it.mapUnauthorized() !is MessageErrorException
}
