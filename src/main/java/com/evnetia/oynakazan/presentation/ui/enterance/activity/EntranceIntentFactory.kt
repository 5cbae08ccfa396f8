/*
 * Builds an Intent for EntranceActivity that always carries NEW_TASK; clearTask true clears the
 * whole existing task, while false uses CLEAR_TOP to remove activities above an existing
 * EntranceActivity.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.activity

import android.content.Context
import android.content.Intent

fun Context.createIntent(clearTask: Boolean): Intent {
    val intent = Intent(this, EntranceActivity::class.java)
    if (clearTask) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    return intent
}
