package com.evnetia.oynakazan.domain.repository

import io.reactivex.Single

/**
 * Fetches the realtime service's server time in milliseconds.
 * Implementations emit one Long; AblyDataRepository emits 0 rather than an error.
 */
interface TickRepository {
    fun fetchServerTime(): Single<Long>
}
