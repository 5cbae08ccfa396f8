/*
 * Registers a connection state listener by handing it straight to the ChannelListener's connect
 * call, so registering and connecting happen in one step.
 */
package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.realtime.ConnectionStateListener
import org.koin.core.component.KoinComponent

class ConnectionListenerRegistrar (private val connection: ChannelListener) : KoinComponent {
    fun registerListener(connectionStateListener: ConnectionStateListener?) {
        // A null listener is passed to connect unchanged.
        connection.connect(connectionStateListener)
    }
}
