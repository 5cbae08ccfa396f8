/*
 * Checks that a pick survives the contest screen being torn down and rebuilt from the same intent.
 * The rebuilt ContestActivity must move on to the second question and count one correct answer.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ContestRecoveryTest : ContestTest() {
    @Test fun afterARecreateTheHistoryReplayTakesUpWhereTheSavedStateEnds() {
        backend.questionSeconds = 3
        joinContest()
        question(0)
        click(R.id.option_1) // the right answer
        waitUntil("the choice sent") { published("sendChoice", "contest:$contestId:in") }
        // Taken before destroying, so the rebuilt activity receives the same extras as the first
        // one.
        val intent = activity.intent
        contest.pause().stop().destroy()
        // The answer is published while no contest screen exists, so the rebuilt one can only
        // learn of it afterwards.
        waitFor("the answer") { published("showAnswer") }
        contest = Robolectric.buildActivity(ContestActivity::class.java, intent).setup()
        activity = contest.get()
        // the pick kept in the contest's preferences, the answer it missed from the history, then the next question
        waitFor("the second question") { backend.questions[1].text in shownTexts() }
        assertEquals(1, contestVM.persSession.correctAnsweredCount)
    }
}
