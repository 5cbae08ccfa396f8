/*
 * Takes a connection state listener off the ChannelListener. Despite its name, it adds no observer
 * and keeps no state of its own.
 */
package com.evnetia.oynakazan.domain.realtime.connection

import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.realtime.ConnectionStateListener
import org.koin.core.component.KoinComponent

class ConnectionStateObserver (private val connection: ChannelListener) : KoinComponent {
    fun removeConnectionStateListener(connectionStateListener: ConnectionStateListener) {
        // The listener is removed through removeListener, not registered.
        connection.removeListener(connectionStateListener)
    }
}
