/*
 * Builds the Intent that starts HomeActivity, with task flags chosen by whether the launch came
 * from a notification.
 */
package com.evnetia.oynakazan.presentation.ui.home.home

import android.content.Context
import android.content.Intent

fun Context.createIntent(isOpenFromNotification: Boolean): Intent {
    val intent = Intent(this, HomeActivity::class.java)
    if (isOpenFromNotification) {
        // Wipes the existing task so HomeActivity becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    } else {
        // Removes any activities stacked above an existing HomeActivity instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return intent
}
