/*
 * Base of the UI tests here. Each test gets a freshly started BackendStandIn, whose address
 * reaches the app through a system property, and runs activities under Robolectric. waitUntil
 * awaits work done on IO threads by alternating runs of the main looper with short sleeps, until a
 * condition holds or the test fails with the texts on screen. The other helpers read the visible
 * view tree, type and click by id, and set up state directly through the DAOs and AuthApi that
 * Koin provides. That lets a test start from a signed-in user without going through the UI.
 */
package com.evnetia.oynakazan.presentation.ui.enterance

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendStandIn
import com.evnetia.oynakazan.data.datasource.ably.AuthApi
import com.evnetia.oynakazan.data.entity.ProfileEntity
import com.evnetia.oynakazan.data.entity.ProfileEntityDao
import com.evnetia.oynakazan.data.entity.TokenEntity
import com.evnetia.oynakazan.data.entity.TokenEntityDao
import com.evnetia.oynakazan.domain.model.auth.SayHiModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationCallbackResponseModel
import com.evnetia.oynakazan.domain.model.auth.SmsVerificationDemandModel
import com.evnetia.oynakazan.domain.model.auth.TokenModel
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import com.oynakazanapp.android.R
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Shared by the sign-in tests: the backend stand-in behind the app's API setting, the launcher under
 * Robolectric, and waiting for answers that come from IO threads (main looper run in small steps).
 */
@RunWith(RobolectricTestRunner::class)
abstract class SignInTest {
    /**
     * Started as each test instance is built, since JUnit makes one instance per test method, and
     * closed in tearDown.
     */
    protected val backend = BackendStandIn().start()
    protected lateinit var activity: Activity
    /**
     * Null until launch; launch and tearDown close whatever it holds.
     */
    protected var controller: ActivityController<out Activity>? = null

    /**
     * Fetched from Koin on every read, so each read follows the graph the Application started for
     * this test.
     */
    protected val tokens: TokenEntityDao get() = GlobalContext.get().get()
    protected val profiles: ProfileEntityDao get() = GlobalContext.get().get()

    @Before fun pointAppAtStandIn() {
        System.setProperty("oynakazan.api.baseUrl", backend.baseUrl)
    }

    @After fun tearDown() {
        controller?.close()
        stopKoin() // started by the Application
        // Closed after Koin stops, so nothing left in the app's graph outlives the test.
        backend.close()
        System.clearProperty("oynakazan.api.baseUrl")
    }

    /** Starts [type] (by default the launcher) as Android does, closing the one shown before. */
    protected fun launch(type: Class<out Activity> = EntranceActivity::class.java, intent: Intent? = null) {
        // Closes the previous controller first, so only one launched activity is live at a time.
        controller?.close()
        controller = Robolectric.buildActivity(type, intent).setup()
        activity = controller!!.get()
    }

    /** Runs the main looper in steps of [idleStep] (at most [steps] of them) until [done] holds. */
    protected fun waitUntil(what: String, steps: Int = 150, done: () -> Boolean) {
        // With the defaults, each of the 150 steps runs 100 ms of looper time and sleeps 20 ms. A
        // wait therefore gives up after 15 s of looper time and at least 3 s of real time. done is
        // checked before each step, so a condition that already holds costs no step.
        repeat(steps) {
            if (done()) return
            idleStep()
        }
        // The failure lists the visible texts, so it shows which screen the app was on.
        fail("Timed out waiting for $what; the screen shows ${shownTexts()}")
    }

    /** One step of [waitUntil]: the main looper runs 100 ms ahead, then the IO threads get 20 ms. */
    protected open fun idleStep() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The sleep lets background threads post results, which the next run of the looper
        // delivers.
        Thread.sleep(20)
    }

    /** The next activity the app starts (waits for it). */
    protected fun startedActivity(): Intent {
        var intent: Intent? = null
        // Polls Robolectric's queue of started activities. Reading the queue also removes the
        // intent, so a second call waits for the next one.
        waitUntil("an activity to start") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Collects the non-blank texts of visible TextViews depth-first. It skips any subtree that is
     * not shown, so hidden screens in the hierarchy add nothing.
     */
    protected fun shownTexts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Compares whole strings, so a text that only contains the resource's text does not count.
     */
    protected fun shows(stringRes: Int) = activity.getString(stringRes) in shownTexts()

    protected fun snackbarText(): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.isShown }?.text?.toString()

    protected fun waitForSnackbar(message: String) = waitUntil("the message '$message'") { snackbarText() == message }

    /** The texts of the dialog shown last, if it is showing. */
    protected fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { shownTexts(it.window!!.decorView) } ?: emptyList()

    /**
     * Sets the text directly, with no key events.
     */
    protected fun type(viewId: Int, text: String) = activity.findViewById<TextView>(viewId).setText(text)

    protected fun click(viewId: Int) = activity.findViewById<View>(viewId).performClick()

    protected fun text(viewId: Int) = activity.findViewById<TextView>(viewId).text.toString()

    /** Launches the app on a fresh install and goes from the landing screen to the phone screen. */
    protected fun openPhoneScreen() {
        launch()
        waitUntil("the landing screen") { shows(R.string.basla) }
        click(R.id.button_basla)
        // Also waits for +90, so later steps can type a national number without picking a country.
        waitUntil("the phone screen with Turkey's dial code") { shows(R.string.sms_login_title) && text(R.id.text_ulke_kodu) == "+90" }
    }

    /** From the launcher to the code confirmation screen for +90 [phone]. */
    protected fun openConfirmationScreen(phone: String) {
        openPhoneScreen()
        type(R.id.input_telefon, phone)
        click(R.id.button_sms_gonder)
        // Waits for the backend to have issued a code as well as for the screen, so callers can
        // read the code at once.
        waitUntil("the confirmation screen") { shows(R.string.sms_confirmation_title) && backend.lastSmsCode("+90$phone") != null }
    }

    /** Signs [phone] in against the stand-in through the app's own AuthApi, as the app does. */
    protected fun signInThroughApi(phone: String): SmsVerificationCallbackResponseModel {
        val api = GlobalContext.get().get<AuthApi>(named("api"))
        // blockingFirst makes each call synchronous on the test thread. The preToken from sayHi
        // authorizes the next two calls.
        val preToken = api.sayHi(SayHiModel("device-1", "android", "35", "1.0", "1", "tr", "0")).blockingFirst().preToken.bearerToken
        val challenge = api.requestSmsVerification("Bearer $preToken",
            SmsVerificationDemandModel(phone, "dummy", System.currentTimeMillis() / 1000, "")).blockingFirst()
        // Pairs the challenge id from the request with the code the backend recorded for the
        // number.
        return api.submitSmsVerificationCallback("Bearer $preToken",
            SmsVerificationCallbackModel(challenge.challangeId, backend.lastSmsCode(phone)!!)).blockingFirst()
    }

    /** Saves a signed-in session through the DAOs, as a successful sign-in leaves it. */
    protected fun saveSession(token: TokenModel, username: String, profileId: String = "p1") {
        // Copies the token model field by field into TokenEntity; the profile id defaults to p1.
        tokens.save(TokenEntity(accessToken = token.bearerToken, refreshToken = token.refreshToken,
            accessTokenExpiresAt = token.bearerTokenExpiresAt, refreshTokenExpiresAt = token.refreshTokenExpiresAt))
        profiles.save(ProfileEntity(username = username, profileId = profileId))
    }

    /**
     * Epoch seconds, e.g. at 1,000,000 s, daysFromNow(7) is 1,000,000 + 604,800 = 1,604,800.
     */
    protected fun daysFromNow(days: Long) = System.currentTimeMillis() / 1000 + days * 24 * 3600
}
