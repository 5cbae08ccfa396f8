/*
 * Drives the Ably realtime connection: opening it, adding and removing connection-state listeners,
 * closing it and reopening it. Each action is logged as a web_socket state change.
 */
package com.evnetia.oynakazan.data.realtime

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.types.AblyException
import org.koin.core.component.KoinComponent

class ConnectionManager(private val ably: AblyRealtime, private val logger: AnalyticsTracker) : ChannelListener, KoinComponent {

    /**
     * Asks the Ably service for its time; any AblyException reaches the caller.
     */
    @Throws(AblyException::class)
    fun getTime() = ably.time()

    override fun connect(connectStateChangeListener: ConnectionStateListener?) {
        logger.trackStateChange("web_socket", "connect", ResultState.Empty)
            ably.connection.connect()
            if (connectStateChangeListener != null) {
                ably.connection.on(connectStateChangeListener)
            }
    }

    override fun removeListener(disconnectEventListener: ConnectionStateListener) {
        logger.trackStateChange("web_socket", "disconnect listener", ResultState.Empty)
        ably.connection.off(disconnectEventListener)
    }

    override fun disconnect() {
        logger.trackStateChange("web_socket", "disconnect", ResultState.Empty)
        // off() with no argument removes every connection-state listener before close(), including
        // those added by connect().
        ably.connection.off()
        ably.connection.close()
    }

    override fun reconnect() {
        logger.trackStateChange("web_socket", "reconnect", ResultState.Empty)
        // Unlike connect(), this adds no listener, so any listener removed by disconnect() stays
        // removed.
        ably.connection.connect()
    }
}
