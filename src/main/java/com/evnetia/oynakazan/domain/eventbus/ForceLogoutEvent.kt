/*
 * Immutable event value that GetAccessToken posts to the event bus to force a logout.
 */
package com.evnetia.oynakazan.domain.eventbus

data class ForceLogoutEvent(val message: String = "")
