/*
 * Drives the three wildcards through the contest screen and reads their effects from the realtime
 * history. The cases are an extra life rescuing a wrong last answer, an elimination named by the
 * private channel, a double answer allowed once per contest, and no wildcard on a stage that
 * blocks them or at a count of zero. choices turns the contest's inbound sendChoice messages into
 * lists of picked option indexes, which the tests compare whole.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStandIn
import com.google.gson.JsonParser
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Test

class WildcardsTest : ContestTest() {
    /**
     * Parses each message's data as JSON and keeps its "c" array, e.g. {"c":[0,1]} becomes [0, 1].
     * The lists keep the history's order, one list per pick.
     */
    private val choices get() = backend.realtime.history("contest:$contestId:in").filter { it.name == "sendChoice" }
        .map { JsonParser.parseString(it.data as String).asJsonObject.getAsJsonArray("c").map { c -> c.asInt } }

    @Test fun anExtraLifeSavesAWrongAnswerOnTheLastQuestion() {
        backend.questionSeconds = 3
        joinContest { extraHealth = 1 }
        question(0)
        click(R.id.option_1) // right
        question(1)
        click(R.id.option_1) // wrong
        waitFor("the answer reveal") { activity.getString(R.string.yanlis_cevap) in shownTexts() }
        waitFor("the extra life offer") { dialogShows(R.id.label_hemen_kullan) }
        clickInDialog(R.id.label_hemen_kullan)
        // The count must drop to 0 and the extraHealth message must reach the ":in" channel before
        // play goes on.
        waitFor("the extra life used") { text(R.id.text_ekstra_can_count) == "0" && published("extraHealth", "contest:$contestId:in") }
        waitFor("the win dialog") { dialogShows(R.id.label_paylas) }
        waitFor("the winners list, the player in its top row") {
            // Child 0 is the first laid-out row of the winners list. A null anywhere in the chain
            // counts as not there yet.
            winners()?.view?.findViewById<RecyclerView>(R.id.recycler_view)?.getChildAt(0)?.let { "yarismaci" in shownTexts(it) } == true
        }
    }

    @Test fun eliminatingAChoiceGreysTheOptionThePrivateChannelNames() {
        backend.questionSeconds = 4
        joinContest { choiceElimination = 1 }
        question(0)
        click(R.id.image_wildcard_eleme)
        val profileId = backend.user(phone)!!.profileId
        waitFor("the eliminated choice") { text(R.id.text_eleme_count) == "0" }
        // single() fails unless the private channel holds exactly one message. The first entry of
        // its "w" array is the index of the eliminated option, e.g. 2 selects option_2.
        val eliminated = JsonParser.parseString(backend.realtime.history("private:$contestId:$profileId").single().data as String)
            .asJsonObject.getAsJsonArray("w")[0].asInt
        val option = activity.findViewById<View>(listOf(R.id.option_0, R.id.option_1, R.id.option_2)[eliminated])
        // A full progress bar is how the greyed option shows.
        assertEquals(100, option.findViewById<ProgressBar>(R.id.progress_bar).progress)
    }

    @Test fun aDoubleAnswerSendsTwoPicksOncePerContest() {
        backend.questionSeconds = 4
        joinContest { multipleChoice = 2 }
        question(0)
        click(R.id.image_wildcard_cift_cevap)
        click(R.id.option_0)
        click(R.id.option_1)
        // Both indexes must travel in one sendChoice message, not in two.
        waitFor("the two picks") { choices == listOf(listOf(0, 1)) }
        // Started at 2, and one use leaves 1.
        assertEquals("1", text(R.id.text_cift_cevap_count))
        question(1)
        click(R.id.image_wildcard_cift_cevap) // used once already: the next pick is a single answer
        click(R.id.option_0)
        // The second message carries one index, and the count stays 1, since the second tap spends
        // nothing.
        waitFor("a single pick") { choices == listOf(listOf(0, 1), listOf(0)) }
        assertEquals("1", text(R.id.text_cift_cevap_count))
    }

    @Test fun noWildcardWhereTheStageBlocksThemNorAtACountOfZero() {
        // Replaces the default list with a single question whose stage blocks wildcards.
        backend.questions = listOf(BackendStandIn.Question("Son soru?", listOf("A", "B", "C"), 2, blockWildcards = true))
        backend.questionSeconds = 3
        joinContest { choiceElimination = 1 } // no double answer
        question(0)
        click(R.id.image_wildcard_eleme)
        click(R.id.image_wildcard_cift_cevap)
        click(R.id.option_0)
        waitFor("the answer") { published("showAnswer") }
        assertEquals(listOf(listOf(0)), choices) // a single pick: no double answer at a count of 0
        // the app asks for the elimination; the stage blocks wildcards, so none comes back and none is spent
        assertEquals(emptyList<Any>(), backend.realtime.history("private:$contestId:${backend.user(phone)!!.profileId}"))
        assertEquals("1", text(R.id.text_eleme_count))
    }
}
