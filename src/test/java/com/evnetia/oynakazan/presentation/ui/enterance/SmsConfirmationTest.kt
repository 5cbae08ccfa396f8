/*
 * Exercises the code confirmation screen for 555 123 45 67. An empty code gets the SMS code
 * message. The right code saves the tokens and the backend's profile id locally, then opens
 * create-profile for a new user or home for one already named. The countdown must keep running
 * across a stop and restart, and a wrong code shows the server's text and saves nothing.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The code confirmation screen (J5) and its rule: a wrong code shows the server's message. */
class SmsConfirmationTest : SignInTest() {
    private val phone = "5551234567"

    @Test fun emptyCodeIsRefusedThenRightCodeSavesSessionAndOpensCreateProfileForNewUser() {
        openConfirmationScreen(phone)
        click(R.id.button_onayla)
        waitUntil("the SMS code message") { snackbarText() != null }
        assertTrue(snackbarText()!!, snackbarText()!!.startsWith(activity.getString(R.string.tag_sms_code)))

        type(R.id.pinview, backend.lastSmsCode("+90$phone")!!)
        click(R.id.button_onayla)
        waitUntil("the create-profile screen") { shows(R.string.create_profile_title) }
        assertEquals(1, tokens.getAll().size)
        assertEquals(backend.user("+90$phone")!!.profileId, profiles.getAll().single().profileId)
    }

    @Test fun rightCodeOpensHomeWhenRegistrationIsComplete() {
        // Signs in once through the API so the backend already has this user before the UI run.
        val account = signInThroughApi("+90$phone")
        // With a username on the backend, the app has to treat registration as done and go to
        // home.
        backend.user("+90$phone")!!.userName = "yarismaci" // registered earlier
        openConfirmationScreen(phone)
        type(R.id.pinview, backend.lastSmsCode("+90$phone")!!)
        click(R.id.button_onayla)
        assertEquals(HomeActivity::class.java.name, startedActivity().component!!.className)
        assertEquals("yarismaci", profiles.getAll().single().username)
        assertEquals(account.profile.profileId, profiles.getAll().single().profileId)
        assertEquals(1, tokens.getAll().size)
    }

    @Test fun countdownGoesOnAfterTheAppComesBack() {
        openConfirmationScreen(phone)
        controller!!.pause().stop()
        // Read while the screen is stopped, so the wait needs the countdown to change after
        // resume.
        val left = text(R.id.text_kalan_sure)
        controller!!.start().resume()
        waitUntil("the countdown to go on") { text(R.id.text_kalan_sure) != left }
    }

    @Test fun wrongCodeShowsTheServersMessage() {
        openConfirmationScreen(phone)
        val code = backend.lastSmsCode("+90$phone")!!
        // Adds one and wraps at 10000, so the typed code always differs, e.g. 1234 becomes 1235
        // and 9999 becomes 0000.
        type(R.id.pinview, ((code.toInt() + 1) % 10000).toString().padStart(4, '0'))
        click(R.id.button_onayla)
        waitUntil("the server's message") { snackbarText() != null }
        assertEquals("Doğrulama kodu hatalı", snackbarText())
        assertTrue(tokens.getAll().isEmpty())
    }
}
