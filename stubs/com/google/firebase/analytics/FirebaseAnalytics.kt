// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), not the real
// library: it only keeps what it is told (events, user properties, current screen) in memory.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /** Every logged event, in order, as (name, params). */
    val loggedEvents = mutableListOf<Pair<String, Bundle?>>()

    /** The last value set for each user property. */
    val userProperties = mutableMapOf<String, String?>()

    /** The last screen set, as (screen name, screen class). */
    var currentScreen: Pair<String?, String>? = null
        private set

    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
    }

    @Synchronized
    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    /** Without a class override the activity's class name is recorded. */
    @Synchronized
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        // Any thread works here, whereas the library's call must run on the main thread.
        currentScreen = screenName to (screenClassOverride ?: activity.javaClass.simpleName)
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            return instance ?: FirebaseAnalytics().also { instance = it }
        }
    }
}
