/*
 * Shows a win popup with the prize amount, built once per instance. The constructor wraps the
 * inflated layout in a cancelable, untitled dialog with a transparent window and wires up the
 * close and share views. showWin logs an analytics event and a state change, formats the amount
 * with its currency and displays the dialog. The share view logs its click, dismisses the dialog
 * and then calls paylas.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R

class WinDialog(context: Context, private val logger: AnalyticsTracker, paylas: () -> Unit) {
    private val dialog: Dialog
    private val textAmount: TextView

    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.kazandin_dialog, null)
        // Because the dialog is cancelable, a back press closes it without logging anything,
        // unlike the share view.
        dialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(layout)
                .create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
        this.textAmount = layout.findViewById(R.id.text_miktar)
        layout.findViewById<ImageView>(R.id.image_close).setOnClickListener { dialog.dismiss() }
        layout.findViewById<View>(R.id.label_paylas).setOnClickListener {
            logger.trackEvent("click", Bundle().apply { putString("item_name", "share_kazandin") })
            dialog.dismiss()
            paylas()
        }
    }

    fun showWin(currency: String, amount: String) {
        logger.trackEvent("show_popup", Bundle().apply { putString("item_name", "kazandin") })
        logger.trackStateChange("show_popup", "kazandin", ResultState.Completed)
        // The amount and currency go to formatPrice as given, together with two text sizes
        // converted from 34 sp and 24 sp.
        this.textAmount.text = formatPrice(textAmount.context, 34.spToPx(), 24.spToPx(), amount, currency)
        dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
