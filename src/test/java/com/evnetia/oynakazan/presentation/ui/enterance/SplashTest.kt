package com.evnetia.oynakazan.presentation.ui.enterance

import com.evnetia.oynakazan.domain.model.auth.TokenModel
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** A signed-in start (J1): the splash checks the saved tokens and opens home. */
class SplashTest : SignInTest() {

    @Test fun signedInUserGoesHome() {
        saveSession(TokenModel("bearer", daysFromNow(7), "refresh", daysFromNow(30)), username = "yarismaci")
        launch()
        assertEquals(HomeActivity::class.java.name, startedActivity().component!!.className)
    }

    @Test fun tokensExpiringSoonAreRefreshedAgainstTheBackend() {
        backend.bearerLifetimeSeconds = 24 * 3600L // within the app's 3-day "expires soon" window
        val account = signInThroughApi("+905551234567")
        saveSession(account.token, username = "yarismaci", profileId = account.profile.profileId)
        launch()
        assertEquals(HomeActivity::class.java.name, startedActivity().component!!.className)
        waitUntil("the refreshed tokens") { tokens.getAll().single().accessToken != account.token.bearerToken }
        assertNotEquals(account.token.refreshToken, tokens.getAll().single().refreshToken)
    }
}
