/*
 * Plays contests against the backend's default questions. Right answers to both questions lead to
 * the win dialog, a share intent and the winners list. A wrong first answer eliminates, and a tap
 * after time is up sends no pick.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.content.Intent
import android.view.View
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlayContestTest : ContestTest() {
    @Test fun answeringEveryQuestionRightWinsAndShowsTheWinners() {
        backend.questionSeconds = 3
        joinContest()
        question(0)
        // Going by this test's name, option 1 and then option 0 are the right answers to the
        // backend's default questions.
        click(R.id.option_1)
        question(1)
        click(R.id.option_0)
        waitFor("the win dialog") { dialogShows(R.id.label_paylas) }
        clickInDialog(R.id.label_paylas)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must carry the prize amount.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("1000 TL"))
        waitFor("the winners list") { winners() != null && "yarismaci" in shownTexts() }
        waitFor("the player's own row") { shownTexts(activity.findViewById(R.id.layout_me)).containsAll(listOf("1", "yarismaci")) }
        // Nothing in the test closes the winners list, so it has to go away by itself.
        waitFor("closeAwardsWindow to close it") { winners() == null }
    }

    @Test fun aWrongAnswerEliminates() {
        backend.questionSeconds = 3
        joinContest()
        question(0)
        click(R.id.option_0)
        waitFor("the eliminated dialog") { dialogShows(R.id.text_soru_dogru_yanitladin) }
        assertEquals(PlayerContestState.Eliminated, contestVM.persSession.playerContestState)
    }

    @Test fun afterTimeUpTheOptionsTakeNoAnswer() {
        backend.questionSeconds = 2
        joinContest()
        waitFor("the first question") { backend.questions[0].text in shownTexts() }
        waitFor("time up") { activity.getString(R.string.sure_bitti) in shownTexts() }
        // Clicks only if the option is still clickable. The test holds whether the app disables
        // the options or ignores the tap; either way no sendChoice may reach the ":in" channel.
        activity.findViewById<View>(R.id.option_1).let { if (it.isClickable) it.performClick() } // a tap
        waitFor("the answer") { published("showAnswer") }
        // Checked only after showAnswer, so a pick sent during the wait would already be in the
        // history.
        assertFalse(published("sendChoice", "contest:$contestId:in"))
    }
}
