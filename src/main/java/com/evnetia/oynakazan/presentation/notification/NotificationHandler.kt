package com.evnetia.oynakazan.presentation.notification

import com.onesignal.OSNotification
import com.onesignal.OneSignal

/**
 * Every call returns without doing anything, and the argument is neither kept nor passed on.
 */
class NotificationHandler: OneSignal.NotificationReceivedHandler {
    override fun notificationReceived(notification: OSNotification) {
        //Nothing to do.
    }
}
