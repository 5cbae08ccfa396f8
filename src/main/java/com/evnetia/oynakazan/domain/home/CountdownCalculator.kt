package com.evnetia.oynakazan.domain.home

/**
 * Remaining time is not clamped, so the result goes negative once the midpoint passes expiresAt.
 */
class CountdownCalculator {
    /**
     * Returns the milliseconds left until [expiresAt], measured from the midpoint between
     * [startedAt] and now. Returns 0 when [expiresAt] is 0.
     * */
    fun remainingMillis(startedAt: Long, expiresAt: Long): Long {
        return if (expiresAt == 0L) {
            0L
        } else {
            // Half the time since startedAt. For example, startedAt 1000, now 1200 and expiresAt
            // 5000 give 100 and a result of 5000 - 1100 = 3900.
            val requestDuration = (System.currentTimeMillis() - startedAt) / 2
            expiresAt - (requestDuration + startedAt)
        }
    }
}
