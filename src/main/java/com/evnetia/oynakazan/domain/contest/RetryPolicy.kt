/*
 * Tracks two retry counters and a playback state, and derives delays from them. getBackoffDelay
 * gives 1500 ms when failures is 0 and 3000 ms otherwise. getSlowBackoffDelay gives 1000 ms when
 * retries is 0 and 2000 ms otherwise.
 */
package com.evnetia.oynakazan.domain.contest

class RetryPolicy {
    var retries = 0
    var playbackState = 1
    var failures = 0

    private val factor = 2
    private val baseDelay = 1500L
    private val maxRetries = 15

    private val slowFactor = 2
    private val slowBaseDelay = 1000L
    private val slowMaxRetries = 13

    fun canRetry(): Boolean {
        return true
    }

    fun canRetrySlow(): Boolean {
        return true
    }

    fun getBackoffDelay(): Long {
        return if (failures == 0) {
            baseDelay
        } else {
            baseDelay * factor
        }
    }

    fun getSlowBackoffDelay(): Long {
        return if (retries == 0) {
            slowBaseDelay
        } else {
            slowBaseDelay * slowFactor
        }
    }

    fun resetFailures() {
        failures = 0
    }

}
