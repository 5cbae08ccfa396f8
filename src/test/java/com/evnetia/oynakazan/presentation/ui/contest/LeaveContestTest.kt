/*
 * Two ways out of a contest. In one, back is pressed and yes is chosen in the dialog, after which
 * home must refresh its figures. In the other, the server closes the contest on its own after a
 * single one-second question.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import backend.BackendStandIn
import com.oynakazanapp.android.R
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaveContestTest : ContestTest() {
    @Test fun backThenYesLeavesAndHomeReloads() {
        joinContest()
        // Set after home has loaded, so 250 can only appear if home fetches its figures again.
        backend.user(phone)!!.totalEarning = 250
        activity.onBackPressed()
        clickInDialog(R.id.label_yes)
        assertTrue(activity.isFinishing)
        contest.pause().stop().destroy()
        // The finishing contest is destroyed by hand, and the checks move back to the home screen.
        activity = home
        waitUntil("home's new figures") { text(R.id.text_earnings_count).contains("250") }
    }

    @Test fun theServersExitClosesTheContest() {
        backend.questions = listOf(BackendStandIn.Question("1 + 1?", listOf("2", "3", "4"), 0))
        backend.questionSeconds = 1
        joinContest(startsIn = 2)
        waitFor("the exit event") { activity.isFinishing }
    }
}
