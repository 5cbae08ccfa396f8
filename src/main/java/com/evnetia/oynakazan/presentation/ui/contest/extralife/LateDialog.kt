/*
 * Shows a fixed late-join popup whose only action, label_izlemeye_devam_et, closes it. The dialog
 * is built once in the constructor. show logs an analytics event and a state change with the item
 * name late, then displays it, and hide dismisses it only when it is visible.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.oynakazanapp.android.R

class LateDialog(context: Context, private val logger: AnalyticsTracker) {
    private val dialog: Dialog

    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.late_dialog, null)
        dialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(layout)
                .create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
        layout.findViewById<View>(R.id.label_izlemeye_devam_et).setOnClickListener { dialog.dismiss() }
    }

    fun show() {
        // There is no isShowing guard here, so calling show on a popup that is already visible
        // logs both analytics entries again.
        logger.trackEvent("show_popup", Bundle().apply { putString("item_name", "late") })
        logger.trackStateChange("show_popup", "late", ResultState.Completed)
        dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
