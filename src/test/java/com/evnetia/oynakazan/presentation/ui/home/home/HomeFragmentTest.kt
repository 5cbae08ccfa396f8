package com.evnetia.oynakazan.presentation.ui.home.home

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import backend.BackendStandIn.Contest
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.model.home.HomeDataModel.HomeProfileModel.ProfileWildcards
import com.evnetia.oynakazan.presentation.model.PurchaseSuccessEvent
import com.evnetia.oynakazan.presentation.model.RefreshHome
import com.evnetia.oynakazan.presentation.ui.contest.ContestActivity
import com.evnetia.oynakazan.presentation.ui.editprofile.EditProfileFragment
import com.evnetia.oynakazan.presentation.ui.editprofile.ProfileViewModel
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.evnetia.oynakazan.presentation.ui.home.banktransfer.EarningsFragment
import com.evnetia.oynakazan.presentation.ui.home.leaderboard.LeaderboardFragment
import com.evnetia.oynakazan.presentation.ui.home.shop.ShopFragment
import com.evnetia.oynakazan.presentation.ui.screens.AboutFragment
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Locale

class HomeFragmentTest : HomeTest() {

    @Test fun homeShowsTheUsersFiguresSharesAndOpensItsScreens() {
        openHome { totalEarning = 120; extraHealth = 2; choiceElimination = 3 }
        assertEquals("120TL", text(R.id.text_earnings_count))
        assertEquals("1. sıradasın", text(R.id.text_leaderboard))
        assertEquals("1,000TL", text(R.id.text_toplam_odul))
        assertEquals(SimpleDateFormat("d MMMM - HH:mm", Locale("tr")).format(backend.nextContest.time * 1000), text(R.id.text_gelecek_oyun_tarih))
        assertEquals(listOf("2", "0", "3"), listOf(R.id.text_ekstra_can_count, R.id.text_cift_cevap_count, R.id.text_eleme_count).map { text(it) })
        waitUntil("the avatar") { "avatars/large/yarismaci" in backend.fileRequests }

        click(R.id.label_share)
        val share = startedActivity()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(activity.getString(R.string.share_content, "yarismaci"), share.getStringExtra(Intent.EXTRA_TEXT))

        EventBus.post(PurchaseSuccessEvent(ProfileWildcards(5, 1, 3)))
        waitUntil("the bought wildcards") { text(R.id.text_ekstra_can_count) == "5" && text(R.id.text_cift_cevap_count) == "1" }

        mapOf(R.id.view_card_earnings to EarningsFragment::class.java, R.id.view_card_leaderboard to LeaderboardFragment::class.java,
            R.id.label_market to ShopFragment::class.java, R.id.image_avatar to EditProfileFragment::class.java,
            R.id.label_hakkinda to AboutFragment::class.java).forEach { (card, screen) ->
            click(card)
            waitUntil("${screen.simpleName}") { (activity as FragmentActivity).supportFragmentManager.fragments.last().javaClass == screen }
            activity.onBackPressed()
        }
    }

    /** Changes the user's earning on the stand-in, posts RefreshHome and waits for home to show it. */
    private fun reloadHome(earning: Long) {
        backend.user(phone)!!.totalEarning = earning
        EventBus.post(RefreshHome)
        waitUntil("home reloaded") { text(R.id.text_earnings_count) == "${earning}TL" }
    }

    @Test fun forceUpdateShowsWhenTheServersMinimumVersionIsAboveTheApps() {
        backend.minAppVersion = "100"
        openHome()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && !shadowOf(dialog).isCancelable && dialog.findViewById<View>(R.id.label_force_update) != null)
        dialog.dismiss()
        listOf("9" to false, "48" to false, "49" to true).forEachIndexed { i, (version, outdated) ->
            backend.minAppVersion = version
            reloadHome(i + 1L)
            assertEquals(version, outdated, ShadowDialog.getLatestDialog().let { it !== dialog && it.isShowing })
        }
        // each reload renders the profile again through one observer, not one more each time
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .get((activity as FragmentActivity).getViewModel<ProfileViewModel>().profileData)
        assertEquals(1, observers.javaClass.getMethod("size").invoke(observers))
    }

    @Test fun joinWindowOpensAtCanJoinAfterAndClosesTwoHoursAfterTheStart() {
        openHome()
        val now = System.currentTimeMillis() / 1000
        backend.nextContest = Contest("c1", now + 600, now + 5)
        reloadHome(1)
        assertEquals(activity.getString(R.string.siradaki_yarisma), text(R.id.label_siradaki_yarisma))
        assertFalse(activity.findViewById<View>(R.id.label_hemen_katil).isShown)

        // HomeActivity's live check (every 10 s) redraws the contest once joining opens
        while (System.currentTimeMillis() / 1000 < now + 5) Thread.sleep(100)
        waitUntil("the join label") { text(R.id.label_siradaki_yarisma) == activity.getString(R.string.biz_basladik) }
        assertTrue(activity.findViewById<View>(R.id.label_hemen_katil).isShown)

        backend.nextContest = Contest("c2", now - 2 * 3600 - 60, now - 2 * 3600 - 600)
        reloadHome(2)
        assertEquals(activity.getString(R.string.siradaki_yarisma), text(R.id.label_siradaki_yarisma))

        // inside the window when home loads: it joins by itself
        backend.nextContest = Contest("c3", now + 300, now - 60)
        reloadHome(3)
        assertEquals(activity.getString(R.string.biz_basladik), text(R.id.label_siradaki_yarisma))
        assertEquals(ContestActivity::class.java.name, startedActivity().component!!.className)
    }
}
