/*
 * Launches with no saved session and checks the landing screen's title, content and Başla button.
 * It then checks that the button replaces the landing screen with the phone screen.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.view.View
import com.oynakazanapp.android.R
import org.junit.Assert.assertTrue
import org.junit.Test

/** A fresh install: the splash finds no session and shows the landing screen; "Başla" opens the phone screen (J2). */
class LandingTest : SignInTest() {

    @Test fun freshInstallLandsOnTheLandingScreen() {
        launch()
        waitUntil("the landing screen") { shows(R.string.basla) }
        assertTrue(shows(R.string.landing_title) && shows(R.string.landing_content))
    }

    @Test fun baslaOpensThePhoneScreen() {
        launch()
        waitUntil("the landing screen") { shows(R.string.basla) }
        click(R.id.button_basla)
        waitUntil("the phone screen") { shows(R.string.sms_login_title) }
        assertTrue(activity.findViewById<View>(R.id.input_telefon).isShown)
        // shows only counts views that are shown, so a landing screen left hidden in the hierarchy
        // passes.
        assertTrue(!shows(R.string.landing_title))
    }
}
