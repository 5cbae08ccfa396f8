/*
 * Signs a new number in through the UI and reaches the create-profile screen. There a blank
 * username must be refused with the username message. A typed one must open HomeActivity and be
 * saved both on the backend and in the local profile table.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Creating a profile after a new user's first sign-in (J6). */
class CreateProfileTest : SignInTest() {

    @Test fun emptyUsernameIsRefusedThenUsernameOpensHome() {
        openConfirmationScreen("5551234567")
        type(R.id.pinview, backend.lastSmsCode("+905551234567")!!)
        click(R.id.button_onayla)
        waitUntil("the create-profile screen") { shows(R.string.create_profile_title) }

        // Nothing has been typed into the username field yet.
        click(R.id.button_devam_et)
        waitUntil("the username message") { snackbarText() != null }
        assertTrue(snackbarText()!!, snackbarText()!!.startsWith(activity.getString(R.string.tag_username)))

        type(R.id.input_rumuz, "yarismaci")
        click(R.id.button_devam_et)
        assertEquals(HomeActivity::class.java.name, startedActivity().component!!.className)
        assertEquals("yarismaci", backend.user("+905551234567")!!.userName)
        // single() also fails if sign-in left more than one profile row.
        assertEquals("yarismaci", profiles.getAll().single().username)
    }
}
