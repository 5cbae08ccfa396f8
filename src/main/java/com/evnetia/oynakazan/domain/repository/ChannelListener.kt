package com.evnetia.oynakazan.domain.repository

interface ChannelListener {

  fun detach()

  /**
   * Pass onPresence the same instance that was given to onMessage.
   */
  fun onMessage(listener: io.ably.lib.realtime.ConnectionStateListener?)

  fun onPresence(listener: io.ably.lib.realtime.ConnectionStateListener)

  fun attach()
}
