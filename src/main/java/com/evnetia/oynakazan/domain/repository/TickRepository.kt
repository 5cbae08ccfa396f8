package com.evnetia.oynakazan.domain.repository

import io.reactivex.Single

/**
 * Port for a stream of Long tick values; implementations decide their meaning.
 * Implementations emit one Long; AblyDataRepository emits 0 rather than an error.
 */
interface TickRepository {
    fun observeTicks(): Single<Long>
}
