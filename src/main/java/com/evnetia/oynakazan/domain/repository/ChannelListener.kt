package com.evnetia.oynakazan.domain.repository

interface ChannelListener {

  fun detach()

  /**
   * Pass removeListener the same instance that was given to addListener.
   */
  fun addListener(listener: io.ably.lib.b.j)

  fun removeListener(listener: io.ably.lib.b.j)

  fun close()
}
