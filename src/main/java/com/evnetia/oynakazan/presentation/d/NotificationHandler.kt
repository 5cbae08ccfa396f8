package com.evnetia.oynakazan.presentation.d

import com.onesignal.ab
import com.onesignal.ak

/**
 * Every call to a returns without doing anything, and the argument is neither kept nor passed on.
 */
class NotificationHandler: ak.k {
    override fun a(notification: ab) {
        //Nothing to do.
    }
}
