/*
 * Implements AnalyticsTracker by sending calls on to three SDKs: Bugfender gets device strings and
 * leveled log lines, Crashlytics gets the user's id and name, and Firebase Analytics gets user
 * properties, events and screen names. The Firebase instance is looked up with
 * getInstance(context) on each call rather than stored. Both log methods map a ResultState to one
 * Bugfender level, and trackStatefulEvent first flattens a Bundle into a string map.
 */
package com.evnetia.oynakazan.data.rx

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.bugfender.sdk.Bugfender
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.presentation.util.getEarningRange
import java.util.Calendar

class AnalyticsLoggerImpl(private val context: Context) : AnalyticsTracker {

    /**
     * Sets the same user's identity on Bugfender, Crashlytics and Firebase Analytics; every value is
     * passed as a string, and the inline comments give each value's intended type.
     */
    override fun trackUserAction(profileId: String, username: String, referralUser: String, inviteCode: String, totalEarning: String) {
        Bugfender.setDeviceString("profile_id", profileId) // string
        Bugfender.setDeviceString("username", username) // string
        Bugfender.setDeviceString("version_code", 48.toString()) // int
        Bugfender.setDeviceString("referral_user", referralUser) // string
        Bugfender.setDeviceString("invite_code", inviteCode) // string
        val cal = Calendar.getInstance()
        // This is the current time in the device's default time zone, formatted by Date.toString.
        Bugfender.setDeviceString("local_time", cal.time.toString()) // date

        Crashlytics.setUserIdentifier(profileId)
        Crashlytics.setUserName(username)


        FirebaseAnalytics.getInstance(context).setUserProperty("platform", "Android")
        // The raw total is not sent; getEarningRange turns it into the value Firebase stores.
        FirebaseAnalytics.getInstance(context).setUserProperty("total_earning", getEarningRange(totalEarning))

    }

    override fun setTrackingEnabled(premiumUser: Boolean) {
        // Only the made_purchase property is set here, as yes or no from premiumUser.
        FirebaseAnalytics.getInstance(context).setUserProperty("made_purchase", if (premiumUser) "yes" else "no")
    }


    override fun trackStatefulEvent(event: String, params: Bundle, logLevel: ResultState) {
        val map = mutableMapOf<String, String>()
        if (params != null) {
            for (key in params.keySet()) {
                try {
                    // Bundle.getString returns null for a key whose value is not a String, so such
                    // entries are stored as an empty string; for example, a Bundle of a="x" and
                    // n=5 gives a=x and n="".
                    val value: String = params.getString(key) ?: ""
                    map[key] = value
                } catch (e: Exception) {
                    Bugfender.e("Logging", formatThrowable(e))
                }
            }
        }

        // This is added after copying, so it overwrites any logtime key from params; the value is
        // milliseconds since the epoch.
        map["logtime"] = System.currentTimeMillis().toString()

        // Each ResultState goes to its own Bugfender method; a state not listed here logs nothing.
        when {
            // The map is sent in its toString form, such as {a=x, logtime=123}.
            logLevel == ResultState.Completed -> Bugfender.f(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Cancelled -> Bugfender.e(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Failed -> Bugfender.w(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Empty -> Bugfender.i(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Idle -> Bugfender.d(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Loading -> Bugfender.t(event, if (map.isEmpty()) "" else map.toString())
        }

    }

    override fun trackStateChange(event: String, message: String, logLevel: ResultState) {

        when {
            logLevel == ResultState.Completed -> Bugfender.f(event, message ?: "")
            logLevel == ResultState.Cancelled -> Bugfender.e(event, message ?: "")
            logLevel == ResultState.Failed -> Bugfender.w(event, message ?: "")
            logLevel == ResultState.Empty -> Bugfender.i(event, message ?: "")
            logLevel == ResultState.Idle -> Bugfender.d(event, message ?: "")
            logLevel == ResultState.Loading -> Bugfender.t(event, message ?: "")
        }

        if (event == "stream_player") {
        }
    }

    override fun trackEvent(event: String, params: Bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }

    override fun trackScreen(activity: Activity, name: String, omitClass: Boolean) {
        // With omitClass the class override is null, so Firebase records the activity's own class
        // name; otherwise name is used for both the screen and the class.
        FirebaseAnalytics.getInstance(context).setCurrentScreen(activity, name, if (omitClass) null else name)
    }
}
