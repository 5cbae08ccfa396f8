package com.evnetia.oynakazan.domain.repository

import io.reactivex.s

/**
 * Port for a stream of Long tick values; implementations decide their meaning.
 */
interface TickRepository {
    fun observeTicks(): s<Long>
}
