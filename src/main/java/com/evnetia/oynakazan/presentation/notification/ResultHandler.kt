package com.evnetia.oynakazan.presentation.notification

import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

/**
 * Every call returns without doing anything, and the argument is neither kept nor passed on.
 */
class ResultHandler : OneSignal.NotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenResult) {
        //Nothing to do.
    }
}
