/*
 * Posts a ForceLogoutEvent while the entrance screen is open and a session is saved. The app must
 * start EntranceActivity with its task cleared and empty the token and profile tables.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.content.Intent
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.eventbus.ForceLogoutEvent
import com.evnetia.oynakazan.domain.model.auth.TokenModel
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A forced logout (J7): the event reaches the open SessionActivity, which signs out locally and returns to the entrance. */
class ForceLogoutTest : SignInTest() {

    @Test fun forceLogoutClearsTheSessionAndReturnsToTheEntrance() {
        launch()
        waitUntil("the landing screen") { shows(R.string.basla) }
        // Saved only after the landing screen shows, so the event must act on it, not the splash.
        // The token is valid for 7 days and the refresh for 30.
        saveSession(TokenModel("bearer", daysFromNow(7), "refresh", daysFromNow(30)), username = "yarismaci")

        EventBus.post(ForceLogoutEvent())
        val intent = startedActivity()
        assertEquals(EntranceActivity::class.java.name, intent.component!!.className)
        // CLEAR_TASK drops every screen of the old task, so back cannot return into the signed-out
        // session.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(tokens.getAll().isEmpty())
        assertTrue(profiles.getAll().isEmpty())
    }
}
