/*
 * Defines the analytics contract: recording screens, plain events, events tagged with a
 * ResultState, state changes and user actions, and turning tracking on or off.
 */
package com.evnetia.oynakazan.domain

import android.app.Activity
import android.os.Bundle

interface AnalyticsTracker {
    fun trackScreen(activity: Activity, screenName: String, force: Boolean = false): Unit
    fun trackEvent(name: String, params: Bundle): Unit
    fun trackStatefulEvent(name: String, params: Bundle, state: ResultState): Unit
    fun trackStateChange(name: String, key: String, state: ResultState): Unit
    fun trackUserAction(category: String, action: String, label: String, value: String, extra: String): Unit
    fun setTrackingEnabled(enabled: Boolean): Unit
}
