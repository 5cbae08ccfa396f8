package com.evnetia.oynakazan.presentation.d

import com.onesignal.ad
import com.onesignal.ak

/**
 * Every call to a returns without doing anything, and the argument is neither kept nor passed on.
 */
class ResultHandler : ak.j {
    override fun a(result: ad) {
        //Nothing to do.
    }
}
