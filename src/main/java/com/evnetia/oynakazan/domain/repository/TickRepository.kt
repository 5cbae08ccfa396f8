package com.evnetia.oynakazan.domain.repository

import io.reactivex.Single

/**
 * Implementations emit one Long; AblyDataRepository emits 0 rather than an error.
 */
interface TickRepository {
    fun observeTicks(): Single<Long>
}
