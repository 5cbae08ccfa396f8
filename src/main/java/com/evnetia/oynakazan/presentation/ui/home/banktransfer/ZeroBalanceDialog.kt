/*
 * Builds a cancelable, untitled dialog once, at construction, to show an earnings description that
 * contains a minimum amount with its currency label. show fills in the label text and displays the
 * dialog. hide and the close icon dismiss it, but only while it is showing, so the same instance
 * can be shown again.
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.util.getCurrencyLabel

class ZeroBalanceDialog(private val context: Context) {
    private val dialog: Dialog
    private val label: TextView

    init {
        val dialogLayout = LayoutInflater.from(context).inflate(R.layout.zero_balance_dialog, null)
        dialog = AlertDialog.Builder(context).setCancelable(true).setView(dialogLayout).create()
        with(dialog) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.decorView?.setBackgroundResource(android.R.color.transparent)
        }

        val closeButton = dialogLayout.findViewById<ImageView>(R.id.image_close)
        closeButton.setOnClickListener {
            // The isShowing check makes a tap after dismissal do nothing.
            if (dialog.isShowing) dialog.dismiss()
        }

        label = dialogLayout.findViewById<AppCompatTextView>(R.id.label_zero_balance)
    }

    /**
     * Can be called repeatedly; each call rewrites the text of the same dialog before showing it.
     */
    fun show(minAmount: String, currency: String) {
        val currencyLabel = getCurrencyLabel(context, currency)
        // The amount and the currency label are joined with no separator into a single format
        // argument, so "50" plus the label becomes "50" followed directly by the label text.
        label.text = context.getString(R.string.earnings_desc, "$minAmount$currencyLabel")
        dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
