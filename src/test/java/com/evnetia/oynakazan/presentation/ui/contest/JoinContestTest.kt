/*
 * Joins a contest holding one, two and three of the three wildcards and checks the screen. Each of
 * the four channels must have this user as its sole subscriber and the counts must show. The
 * server time offset must be fetched, and the stream must be loaded and then followed when the
 * backend switches it.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JoinContestTest : ContestTest() {
    @Test fun joiningFromHomeShowsTheContestWithItsChannelsAttachedAndItsStream() {
        joinContest { extraHealth = 1; multipleChoice = 2; choiceElimination = 3 }
        val profileId = backend.user(phone)!!.profileId
        listOf("contest:$contestId", "stats:$contestId", "private:$contestId:$profileId", "chat:$contestId").forEach {
            // Each channel must list exactly this profile id, so a duplicate subscription also
            // fails the wait.
            waitUntil("attached to $it") { backend.realtime.subscribers(it) == listOf(profileId) }
        }
        assertEquals(listOf("1", "2", "3"), listOf(text(R.id.text_ekstra_can_count), text(R.id.text_cift_cevap_count), text(R.id.text_eleme_count)))
        assertTrue("server time offset from the realtime service", contestVM.isServerTimeOffsetFetched)
        waitUntil("the stream's source loaded") { "stream/$contestId/index.m3u8" in backend.fileRequests }
        // The switch comes from the backend while the screen is open, so the next wait passes only
        // if the app reacts to it there.
        backend.switchStream(contestId, "${backend.filesUrl}stream/switched/index.m3u8")
        waitUntil("the switched stream loaded") { "stream/switched/index.m3u8" in backend.fileRequests }
    }
}
