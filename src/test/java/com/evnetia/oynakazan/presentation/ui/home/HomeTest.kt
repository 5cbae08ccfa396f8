package com.evnetia.oynakazan.presentation.ui.home

import backend.BackendStandIn
import com.evnetia.oynakazan.presentation.ui.enterance.SignInTest
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.oynakazanapp.android.R
import org.junit.Assert.assertEquals

/** Shared by the tests of home and the screens it opens: a registered user, signed in, on home. */
abstract class HomeTest : SignInTest() {
    protected val phone = "+905551234567"

    /**
     * Signs [userName] in against the stand-in (with the figures [setUp] gives the user), starts the
     * launcher, follows the splash to the home intent it starts and waits for home's data.
     */
    protected fun openHome(userName: String = "yarismaci", setUp: BackendStandIn.User.() -> Unit = {}) {
        val account = signInThroughApi(phone)
        backend.user(phone)!!.apply { this.userName = userName }.setUp()
        saveSession(account.token, username = userName, profileId = account.profile.profileId)
        launch()
        val intent = startedActivity()
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        launch(HomeActivity::class.java, intent)
        waitUntil("home's data") { text(R.id.text_leaderboard).isNotBlank() && text(R.id.text_profile_name) == userName }
    }
}
