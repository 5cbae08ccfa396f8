package com.evnetia.oynakazan.presentation.ui.contest

import android.view.View
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ContestRecoveryTest : ContestTest() {
    private fun published(name: String, channel: String = "contest:$contestId") = backend.realtime.history(channel).any { it.name == name }

    @Test fun afterARecreateTheHistoryReplayTakesUpWhereTheSavedStateEnds() {
        backend.questionSeconds = 3
        joinContest()
        waitUntil("the first question", steps = 300) { activity.findViewById<View>(R.id.option_1)?.isShown == true }
        click(R.id.option_1) // the right answer
        waitUntil("the choice sent") { published("sendChoice", "contest:$contestId:in") }
        val intent = activity.intent
        contest.pause().stop().destroy()
        waitUntil("the answer", steps = 300) { published("showAnswer") }
        contest = Robolectric.buildActivity(ContestActivity::class.java, intent).setup()
        activity = contest.get()
        // the pick kept in the contest's preferences, the answer it missed from the history, then the next question
        waitUntil("the second question", steps = 300) { backend.questions[1].text in shownTexts() }
        assertEquals(1, contestVM.persSession.correctAnsweredCount)
    }
}
