/*
 * Base for the contest screen tests. On top of HomeTest it sets the realtime address, follows the
 * app's own join from home to ContestActivity, and paces waits by wall-clock time. joinContest
 * must run before the other helpers: it sets contestId, home, contest and activity, and switches
 * idleStep to real-time pacing. question, published and winners then read the backend's question
 * list and channel history for that contest id.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import backend.BackendStandIn
import com.evnetia.oynakazan.presentation.ui.home.HomeTest
import com.oynakazanapp.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import android.app.Activity

/** Shared by the contest tests: the realtime stand-in behind the app's realtime setting; joining from home. */
abstract class ContestTest : HomeTest() {
    protected lateinit var contestId: String
    protected lateinit var home: Activity
    protected lateinit var contest: ActivityController<ContestActivity>
    /**
     * Casts whichever activity is current, so it reads the new screen's view model once a test
     * reassigns activity. It throws a ClassCastException while home is current.
     */
    protected val contestVM get() = (activity as ContestActivity).contestVM

    @Before fun pointAppAtRealtime() {
        System.setProperty("oynakazan.realtime.address", backend.realtime.address)
    }

    private var idled: Long? = null // when the main looper last ran, once the contest screen is up

    /**
     * On the contest screen the main looper runs by the real time that has passed, so that the app's delays
     * meet the stand-in's schedule as on a device; before it, in [SignInTest]'s short steps.
     */
    override fun idleStep() {
        // Until joinContest sets idled, each step is the base class's fixed step.
        val last = idled ?: return super.idleStep()
        Thread.sleep(100)
        val now = System.nanoTime()
        // Advances the looper by the time that has actually passed since the last step: about 100
        // ms plus the time the previous check took. This way the app's delays fire when they would
        // on a device.
        ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS)
        idled = now
    }

    /** [waitUntil] with room for a contest's phases (seconds). */
    protected fun waitFor(what: String, done: () -> Boolean) = waitUntil(what, steps = 300, done = done)

    /** Waits for question [n] (0-based) of the stand-in's list with its options open to a pick. */
    protected fun question(n: Int) = waitFor("question ${n + 1}") {
        // The click-listener check keeps tests from clicking while the question text is up but the
        // options are not yet open to a pick.
        backend.questions[n].text in shownTexts() && activity.findViewById<android.view.View>(R.id.option_0)?.hasOnClickListeners() == true
    }

    protected fun winners() = (activity as ContestActivity).supportFragmentManager.findFragmentByTag("winners_fragment")

    /**
     * True once any message of that name is in the channel's history. The contest's ":in" channel
     * must be passed explicitly.
     */
    protected fun published(name: String, channel: String = "contest:$contestId") = backend.realtime.history(channel).any { it.name == name }

    @After fun clearRealtime() {
        // The isInitialized check is needed because a test that never joined leaves contest unset.
        if (::contest.isInitialized) contest.close()
        System.clearProperty("oynakazan.realtime.address")
    }

    /**
     * Schedules the stand-in's next contest [startsIn] seconds ahead (joinable already), opens home
     * with the user's figures from [setUp], follows the app's own join to the contest screen (home stays
     * open behind it) and waits until it is attached to the contest's channel.
     */
    protected fun joinContest(startsIn: Long = 6, setUp: BackendStandIn.User.() -> Unit = {}) {
        val now = System.currentTimeMillis() / 1000
        contestId = "contest-$now"
        // With now = 1000 and the default startsIn of 6, the contest is contest-1000, starting at
        // 1006, with 940 as the third value.
        backend.nextContest = BackendStandIn.Contest(contestId, now + startsIn, now - 60)
        openHome(setUp = setUp)
        val intent = startedActivity()
        assertEquals(ContestActivity::class.java.name, intent.component!!.className)
        // home keeps the home screen for tests that return to it after the contest closes.
        home = activity
        contest = Robolectric.buildActivity(ContestActivity::class.java, intent).setup()
        activity = contest.get()
        // From here on, idleStep paces the looper by real time.
        idled = System.nanoTime()
        waitUntil("the contest channel") { backend.realtime.subscribers("contest:$contestId").isNotEmpty() }
    }
}

/** Clicks [viewId] in the dialog shown last. */
internal fun clickInDialog(viewId: Int) = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(viewId).performClick()

/** Whether the dialog shown last is showing and holds [viewId]. */
internal fun dialogShows(viewId: Int) =
    org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<android.view.View>(viewId) != null
