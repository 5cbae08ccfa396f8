/*
 * Makes real ProfileApi calls through the app's HTTP client against the backend inherited from
 * SignInTest, to check how the client refreshes tokens. One test signs in with a bearer that was
 * issued already expired and expects the call to succeed after the stored tokens are replaced. The
 * other stores tokens the backend does not know and expects the 401 to reach the caller, with
 * exactly one ForceLogoutEvent posted.
 */
package com.evnetia.oynakazan.data.datasource.ably

import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.eventbus.ForceLogoutEvent
import com.evnetia.oynakazan.domain.model.auth.TokenModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.evnetia.oynakazan.presentation.ui.enterance.SignInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import retrofit2.HttpException

/** The app's "api" client (ProfileApi is built on it) against the stand-in, with an expired or invalid bearer. */
class TokenRefreshInterceptorTest : SignInTest() {
    /**
     * A getter rather than a stored value, so the client comes from the Koin graph running for the
     * current test and not from one captured when the instance was built.
     */
    private val profileApi: ProfileApi get() = GlobalContext.get().get()

    @Test fun unauthorizedCallRefreshesTokensAndRetries() {
        backend.bearerLifetimeSeconds = -60 // issued already expired
        val account = signInThroughApi("+905551234567")
        // Restored before the call so that the refreshed bearer is valid for the repeated request.
        backend.bearerLifetimeSeconds = 7 * 24 * 3600L
        saveSession(account.token, username = "", profileId = account.profile.profileId)

        val home = profileApi.completeRegistration("Bearer ${account.token.bearerToken}", CompleteRegistrationModel("yarismaci", null))
            .blockingFirst()
        assertEquals("yarismaci", home.homeData.profile.userName)
        // A single stored token that differs from the one sent shows that the refresh replaced the
        // saved row and did not add a second one.
        assertNotEquals(account.token.bearerToken, tokens.getAll().single().accessToken)
    }

    @Test fun refreshRefusedWithClientErrorPostsForceLogout() {
        val logouts = EventBus.observe(ForceLogoutEvent::class.java).test()
        // Neither token is one the backend issued, so the refresh attempt is refused.
        saveSession(TokenModel("nope", daysFromNow(-1), "nope", daysFromNow(30)), username = "yarismaci")

        val status = try {
            // The trailing 200 turns an unexpected success into a failed status assertion instead
            // of a passing test.
            profileApi.completeRegistration("Bearer nope", CompleteRegistrationModel("yarismaci", null)).blockingFirst(); 200
        } catch (e: HttpException) { e.code() }
        assertEquals(401, status)
        // The subscription was opened before the call so that a logout posted during it is
        // captured; exactly one is expected.
        logouts.assertValueCount(1)
        logouts.dispose()
    }
}
