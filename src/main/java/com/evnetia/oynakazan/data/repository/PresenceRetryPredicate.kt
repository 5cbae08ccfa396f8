package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.data.mapUnauthorized
import com.evnetia.oynakazan.domain.MessageErrorException
import io.reactivex.functions.Predicate

// Retries unless the error carries a message from the server.
internal object PresenceRetryPredicate : Predicate<Throwable> {
    /**
     * True unless the mapped error is a MessageErrorException, which then fails without another
     * attempt.
     */
    override fun test(it: Throwable): Boolean =
        it.mapUnauthorized() !is MessageErrorException
}
