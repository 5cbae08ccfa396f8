package com.evnetia.oynakazan.data.rx

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.bugfender.sdk.a_2
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.presentation.util.EarningRange
import java.util.Calendar

class AnalyticsLoggerImpl(private val context: Context) : AnalyticsTracker {

    /**
     * Sets the same user's identity on a_2, Crashlytics and Firebase Analytics; every value is
     * passed as a string, and the inline comments give each value's intended type.
     */
    override fun trackUserAction(profileId: String, username: String, referralUser: String, inviteCode: String, totalEarning: String) {
        a_2.h("profile_id", profileId) // string
        a_2.h("username", username) // string
        a_2.h("version_code", 48.toString()) // int
        a_2.h("referral_user", referralUser) // string
        a_2.h("invite_code", inviteCode) // string
        // Device-local time at the moment of the call, in the default time zone, formatted by
        // Date.toString().
        val cal = Calendar.getInstance()
        a_2.h("local_time", cal.time.toString()) // date

        Crashlytics.setUserIdentifier(profileId)
        Crashlytics.setUserName(username)


        FirebaseAnalytics.getInstance(context).setUserProperty("platform", "Android")
        // total_earning receives whatever EarningRange.getEarningRange returns for totalEarning,
        // not totalEarning itself.
        FirebaseAnalytics.getInstance(context).setUserProperty("total_earning", EarningRange.getEarningRange(totalEarning))

    }

    /**
     * Records premiumUser as the made_purchase user property, "yes" or "no".
     */
    override fun setTrackingEnabled(premiumUser: Boolean) {
        FirebaseAnalytics.getInstance(context).setUserProperty("made_purchase", if (premiumUser) "yes" else "no")
    }


    /**
     * Flattens params into string pairs; a null value becomes an empty string, and a key whose
     * read throws is logged under "Logging" and left out.
     */
    override fun trackStatefulEvent(event: String, params: Bundle?, logLevel: ResultState) {
        val map = mutableMapOf<String, String>()
        if (params != null) {
            for (key in params.keySet()) {
                try {
                    val value: String = params.getString(key) ?: ""
                    map[key] = value
                } catch (e: Exception) {
                    a_2.e("Logging", e.formatThrowable())
                }
            }
        }

        // Added after the loop, so a caller's own "logtime" key is overwritten and the map always
        // holds at least this entry.
        map["logtime"] = System.currentTimeMillis().toString()

        // Each ResultState goes to its own a_2 method; a state not listed here logs nothing.
        when {
            logLevel == ResultState.Completed -> a_2.f(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Cancelled -> a_2.e(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Failed -> a_2.d(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Empty -> a_2.b(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Idle -> a_2.c(event, if (map.isEmpty()) "" else map.toString())
            logLevel == ResultState.Loading -> a_2.a(event, if (map.isEmpty()) "" else map.toString())
        }

    }

    /**
     * Same routing as trackStatefulEvent, with a null message sent as an empty string.
     */
    override fun trackStateChange(event: String, message: String?, logLevel: ResultState) {

        when {
            logLevel == ResultState.Completed -> a_2.f(event, message ?: "")
            logLevel == ResultState.Cancelled -> a_2.e(event, message ?: "")
            logLevel == ResultState.Failed -> a_2.d(event, message ?: "")
            logLevel == ResultState.Empty -> a_2.b(event, message ?: "")
            logLevel == ResultState.Idle -> a_2.c(event, message ?: "")
            logLevel == ResultState.Loading -> a_2.a(event, message ?: "")
        }

        if (event == "stream_player") {
        }
    }

    override fun trackEvent(event: String, params: Bundle?) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }

    override fun trackScreen(activity: Activity, name: String, omitClass: Boolean) {
        // With omitClass the class override is null, so Firebase keeps the activity's class name;
        // otherwise name is used for both.
        FirebaseAnalytics.getInstance(context).setCurrentScreen(activity, name, if (omitClass) null else name)
    }
}
