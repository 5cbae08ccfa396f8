/*
 * Cuts the realtime connection during a contest and checks that the screen reports the loss and
 * then reconnects.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.google.firebase.analytics.FirebaseAnalytics
import com.oynakazanapp.android.R
import org.junit.Test

class ContestReconnectTest : ContestTest() {
    @Test fun aLostConnectionShowsTheErrorThenReconnectsAndAttachesAgain() {
        joinContest()
        // loggedEvents gives each logged event as a pair of a name and a Bundle, which the wait
        // below searches for the connection-error popup.
        val events = FirebaseAnalytics.getInstance(activity).loggedEvents
        backend.realtime.dropConnections()
        waitUntil("the connection error") { events.any { it.first == "show_popup" && it.second?.getString("item_name") == "ably_conn_error" } }
        // Recovery needs both conditions: the no-internet dialog gone and a new subscriber on the
        // contest channel.
        waitFor("the reconnection") {
            !dialogShows(R.id.image_no_internet) && backend.realtime.subscribers("contest:$contestId").isNotEmpty()
        }
    }
}
