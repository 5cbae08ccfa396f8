/*
 * UI tests of the contest chat and the player counter, run through the ContestTest helpers and
 * their realtime backend.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ChatAndPlayersTest : ContestTest() {
    /**
     * Counts the messages the backend received on the contest's incoming chat channel, whatever
     * the screen shows.
     */
    private fun sent() = backend.realtime.history("chat:$contestId:in").size

    @Test fun aChatMessageGoesOutAndComesBackWithTheSendersName() {
        joinContest()
        click(R.id.image_message)
        // A message of only spaces is tried first; the later count of 1 shows that it was never
        // sent.
        type(R.id.input_message, "   ")
        click(R.id.image_send)
        type(R.id.input_message, "Merhaba")
        click(R.id.image_send)
        waitUntil("the message relayed and shown") { "Merhaba" in shownTexts() && "yarismaci" in shownTexts() }
        assertEquals("whitespace only is not sent", 1, sent())
        // Sent right after the first message, so it falls within the minimum delay: the warning
        // toast is formatted with "3" and no further message goes out.
        type(R.id.input_message, "Tekrar")
        click(R.id.image_send)
        assertEquals(activity.getString(R.string.chat_min_delay_warning, "3"), ShadowToast.getTextOfLatestToast())
        assertEquals(1, sent())
    }

    @Test fun theUserCountFollowsTheStatsAndOpensThePlayers() {
        joinContest(startsIn = 3)
        // With only this test user in the contest, the label reads "1 / 1".
        waitFor("the live counts") { text(R.id.text_user_count) == "1 / 1" }
        click(R.id.text_user_count)
        waitUntil("the players in the game") { "yarismaci" in dialogTexts() }
        // The count label inside the latest dialog must be visible on screen, not merely present
        // in it.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.label_oyundakiler_count).isShown)
    }
}
