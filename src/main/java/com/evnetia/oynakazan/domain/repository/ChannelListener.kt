package com.evnetia.oynakazan.domain.repository

interface ChannelListener {

  fun disconnect()

  /**
   * Pass removeListener the same instance that was given to connect.
   */
  fun connect(listener: io.ably.lib.realtime.ConnectionStateListener?)

  fun removeListener(listener: io.ably.lib.realtime.ConnectionStateListener)

  fun reconnect()
}
