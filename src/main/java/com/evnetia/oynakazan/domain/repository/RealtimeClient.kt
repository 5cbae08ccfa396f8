/*
 * Declares realtime channel operations over Ably types: attaching with listeners, unsubscribing,
 * and reading message history, each returning synchronously.
 */
package com.evnetia.oynakazan.domain.repository

import io.ably.lib.types.ChannelOptions
import io.ably.lib.types.Message

interface RealtimeClient {

  fun unsubscribe(channelName: String): Boolean

  fun attachChannel(
      channelName: String,
      options: ChannelOptions?,
      eventNames: Array<String>?,
      messageListener: io.ably.lib.realtime.Channel.MessageListener,
      stateListener: io.ably.lib.realtime.ChannelStateListener?,
  ): Boolean

  /**
   * Returns the messages and two Boolean flags in a Triple, not as a stream.
   */
  fun fetchHistory(
      channelName: String,
      startTimestamp: Long,
      sourceEventId: String,
      untilAttach: Boolean,
  ): Triple<List<Message>, Boolean, Boolean>
}
