package com.evnetia.oynakazan.data.realtime

import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.repository.ChannelListener
import io.ably.lib.b.j
import io.ably.lib.types.AblyException

class ConnectionManager(private val ably: io.ably.lib.b.a_2, private val logger: AnalyticsTracker) : ChannelListener, org.koin.f.a_2 {

    /**
     * May throw AblyException.
     */
    @Throws(AblyException::class)
    fun getTime() = ably.b()

    override fun onMessage(connectStateChangeListener: j?) {
        // The state change is logged before the client call, so it is recorded even if that call
        // throws.
        logger.trackStateChange(eventName = "web_socket", stateName = "connect", resultState = ResultState.Empty)
            ably.a.a()
            // The preceding call always runs. The listener is only registered when one is given.
            if (connectStateChangeListener != null) {
                ably.a.a(connectStateChangeListener)
            }
    }

    override fun onPresence(disconnectEventListener: j) {
        logger.trackStateChange(eventName = "web_socket", stateName = "disconnect listener", resultState = ResultState.Empty)
        ably.a.b(disconnectEventListener)
    }

    override fun detach() {
        logger.trackStateChange(eventName = "web_socket", stateName = "disconnect", resultState = ResultState.Empty)
        ably.a.f()
        ably.a.b()
    }

    override fun attach() {
        logger.trackStateChange(eventName = "web_socket", stateName = "reconnect", resultState = ResultState.Empty)
        ably.a.a()
    }
}
