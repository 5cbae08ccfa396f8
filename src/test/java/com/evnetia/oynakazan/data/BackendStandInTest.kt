package com.evnetia.oynakazan.data

import backend.BackendStandIn
import com.evnetia.oynakazan.data.datasource.ably.AuthApi
import com.evnetia.oynakazan.data.datasource.ably.ProfileApi
import com.evnetia.oynakazan.data.entity.RefreshTokenModel
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.profile.CompleteRegistrationModel
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The app's own Retrofit AuthApi (built by its Koin modules) signs in against the backend stand-in over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    private val backend = BackendStandIn().start()

    @Before fun setUp() {
        // the Application has started Koin with all its modules; Retrofit is built on first use
        System.setProperty("oynakazan.api.baseUrl", backend.baseUrl)
    }

    @After fun tearDown() {
        stopKoin()
        backend.close()
        System.clearProperty("oynakazan.api.baseUrl")
    }

    @Test fun signInWithTheSmsCode() {
        val api = GlobalContext.get().get<AuthApi>(named("api"))
        val gson = GlobalContext.get().get<Gson>()
        val now = System.currentTimeMillis() / 1000
        val preToken = api.sayHi(SayHiModel("device-1", "android", "35", "1.0", "1", "tr", "0"))
            .blockingFirst().preToken.bearerToken
        val phone = "+905551234567"
        val challenge = api.requestSmsVerification("Bearer $preToken", SmsVerificationDemandModel(phone, "dummy", now, ""))
            .blockingFirst()
        assertTrue(challenge.expiresAt > now)
        val code = backend.lastSmsCode(phone)!!
        assertEquals(4, code.length)

        val wrongCode = ((code.toInt() + 1) % 10000).toString().padStart(4, '0')
        val error = try {
            api.submitSmsVerificationCallback("Bearer $preToken", SmsVerificationCallbackModel(challenge.challangeId, wrongCode)).blockingFirst()
            null
        } catch (e: HttpException) {
            assertEquals(400, e.code())
            e.mapHttpError(gson)
        }
        assertEquals("Doğrulama kodu hatalı", (error as ApiErrorException).apiErrorModel.message)

        val result = api.submitSmsVerificationCallback("Bearer $preToken", SmsVerificationCallbackModel(challenge.challangeId, code))
            .blockingFirst()
        assertTrue(result.newProfile)
        assertFalse(result.registrationCompleted)
        assertTrue(result.profile.profileId.isNotBlank())
        assertTrue(result.token.bearerToken.isNotBlank() && result.token.refreshToken.isNotBlank())
        assertTrue(result.token.bearerTokenExpiresAt > now + 3 * 24 * 3600) // beyond the app's "expires soon" window
        assertTrue(result.token.refreshTokenExpiresAt > result.token.bearerTokenExpiresAt)

        // the profile and refresh endpoints, through the app's other two clients
        val profileApi = GlobalContext.get().get<ProfileApi>()
        val home = profileApi.completeRegistration("Bearer ${result.token.bearerToken}", CompleteRegistrationModel("yarismaci", null))
            .blockingFirst()
        assertEquals("yarismaci", home.homeData.profile.userName)
        assertEquals(result.profile.profileId, home.homeData.profile.profileId)
        val refreshApi = GlobalContext.get().get<AuthApi>(named("refreshToken"))
        val tokens = refreshApi.refreshToken("Bearer ${result.token.bearerToken}", RefreshTokenModel(result.token.refreshToken)).blockingGet()
        assertTrue(tokens.bearerToken.isNotBlank() && tokens.bearerToken != result.token.bearerToken)
        val badRefresh = try { refreshApi.refreshToken("Bearer ${tokens.bearerToken}", RefreshTokenModel("nope")).blockingGet(); 0 }
            catch (e: HttpException) { e.code() }
        assertEquals(400, badRefresh)
        val badBearer = try { refreshApi.refreshToken("Bearer nope", RefreshTokenModel(tokens.refreshToken)).blockingGet(); 0 }
            catch (e: HttpException) { e.code() }
        assertEquals(401, badBearer)
    }
}
