package com.evnetia.oynakazan.presentation.ui.screens

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.evnetia.oynakazan.presentation.ui.web_view.WebViewActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.oynakazanapp.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** About and the screens it opens, from home. */
class InfoScreensTest : HomeTest() {

    @After fun clearVideoSetting() {
        System.clearProperty("oynakazan.howToPlay.videoUrl")
    }

    private fun openAbout() {
        openHome()
        click(R.id.label_hakkinda)
        waitUntil("About") { "Oyna Kazan v 48" in shownTexts() }
    }

    @Test fun aboutOpensTheFaqPageAndTheJokerCodeDialog() {
        openAbout()
        click(R.id.card_faq)
        val page = startedActivity()
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("https://content.quizapp.example/faq.html", page.getStringExtra("arg_url"))
        assertEquals(activity.getString(R.string.faq), page.getStringExtra("arg_title"))

        click(R.id.card_joker)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_joker).setText(" JOKER1 ")
        dialog.findViewById<View>(R.id.label_tamam).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("", dialog.findViewById<EditText>(R.id.input_joker).text.toString())
    }

    @Test fun feedbackNeedsAChoiceOrATextAndThenStartsTheMail() {
        openAbout()
        click(R.id.card_geribildirim)
        waitUntil("Feedback") { activity.findViewById<View>(R.id.button_gonder)?.isShown == true }
        click(R.id.button_gonder)
        waitForSnackbar(activity.getString(R.string.feedback_empty_error))

        type(R.id.input_diger, "Uygulama açılmıyor")
        waitUntil("typing to choose Diğer") {
            shadowOf(activity.findViewById<ImageView>(R.id.image_diger).drawable).createdFromResId == R.drawable.radio_checked
        }
        click(R.id.button_gonder)
        val mail = startedActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("feedback@app.example", mail.data!!.schemeSpecificPart)
        assertEquals("Geribildirim", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.startsWith("Uygulama açılmıyor\n") && body.endsWith("Username: yarismaci"))

        type(R.id.input_diger, " ")
        click(R.id.button_gonder)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun howToPlayLoadsTheVideoFromTheSetting() {
        System.setProperty("oynakazan.howToPlay.videoUrl", backend.howToPlayVideoUrl)
        openAbout()
        click(R.id.card_nasil_oynanir)
        waitUntil("the player to load the video") {
            activity.findViewById<PlayerView>(R.id.player_view)?.player?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED)
        }
        assertTrue("videos/howto360.mp4" in backend.fileRequests)
    }
}
