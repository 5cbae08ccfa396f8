/*
 * Contract for publishing name-to-payload event pairs to a named channel.
 */
package com.evnetia.oynakazan.domain.repository

interface EventPublisher {

  fun publishEvent(
      channelName: String,
      events: List<Pair<String, Any?>>,
      clientId: String?,
  ): Boolean
}
