/*
 * Pins the two back-off schedules of RealtimeConnection.retryPolicy and how they reset.
 */
package com.evnetia.oynakazan.domain.contest

import org.junit.Assert.assertEquals
import org.junit.Test

/** The back-off the contest screen waits before it retries its stream (RealtimeConnection.retryPolicy). */
class RetryPolicyTest {
    @Test fun backOffDoublesAfterAFailureAndResetsWithTheConnection() {
        val connection = RealtimeConnection()
        val policy = connection.retryPolicy
        // With no failures the delay is 1500; one failure doubles it to 3000, and a second failure
        // leaves it at 3000.
        assertEquals(1500L, policy.getBackoffDelay())
        policy.failures++
        assertEquals(3000L, policy.getBackoffDelay())
        policy.failures++
        assertEquals(3000L, policy.getBackoffDelay())
        // Resetting through the connection affects the policy object it handed out earlier, so the
        // same reference reads 1500 again.
        connection.resetRetries()
        assertEquals(1500L, policy.getBackoffDelay())
        // The slow schedule starts at 1000 and doubles to 2000 after one retry; it counts retries,
        // separately from failures.
        assertEquals(1000L, policy.getSlowBackoffDelay())
        policy.retries++
        assertEquals(2000L, policy.getSlowBackoffDelay())
    }
}
