package com.evnetia.oynakazan.presentation.ui.home.leaderboard

import android.view.View
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Test

class LeaderboardTest : HomeTest() {

    @Test fun weeklyAndAllTimeTabsShowTheRanksAndTheUsersOwnRow() {
        listOf(Triple("ali", 500L, 10L), Triple("veli", 300L, 90L), Triple("ayse", 200L, 40L)).forEachIndexed { i, (name, total, week) ->
            signInThroughApi("+90555000000$i")
            backend.user("+90555000000$i")!!.apply { userName = name; totalEarning = total; weeklyEarning = week }
        }
        openHome { totalEarning = 120; weeklyEarning = 60 }
        click(R.id.view_card_leaderboard)
        waitUntil("the weekly list") { activity.findViewById<View>(R.id.text_name_1)?.isShown == true && text(R.id.text_name_1).isNotBlank() }
        assertEquals(listOf("veli", "yarismaci", "ayse"), listOf(R.id.text_name_1, R.id.text_name_2, R.id.text_name_3).map { text(it) })
        assertEquals(listOf("4", "ali", "10TL"), shownTexts(activity.findViewById(R.id.recycler_view)))
        assertEquals(listOf("2", "yarismaci", "120TL"), shownTexts(activity.findViewById(R.id.layout_me)))

        click(R.id.label_tum_zaman)
        assertEquals(listOf("ali", "veli", "ayse"), listOf(R.id.text_name_1, R.id.text_name_2, R.id.text_name_3).map { text(it) })
        waitUntil("the user's own row in the list") { shownTexts(activity.findViewById(R.id.recycler_view)) == listOf("4", "yarismaci", "120TL") }

        click(R.id.image_close)
        waitUntil("home") { activity.findViewById<View>(R.id.label_tum_zaman)?.isShown != true && text(R.id.text_leaderboard) == "4. sıradasın" }
    }
}
