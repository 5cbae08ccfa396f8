/*
 * Wraps a cancelable, untitled alert dialog that shows a transfer success message in a custom
 * layout and runs the given callback whenever it is dismissed.
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.oynakazanapp.android.R

class TransferSuccessDialog(context: Context, dismissAction: () -> Unit, message: String) {
    /**
     * The dialog is built on first access, which inflates the layout and sets the message; every
     * later read returns the same instance.
     */
    val dialog: Dialog by lazy {
        val successMessage = LayoutInflater.from(context).inflate(R.layout.transfer_success_dialog, null)
        val dialog = AlertDialog.Builder(context).setCancelable(true).setView(successMessage).create()
        with(dialog) {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.decorView?.setBackgroundResource(android.R.color.transparent)
            // Cancelling by back press or an outside touch also dismisses the dialog, so the
            // callback runs on those paths too.
            setOnDismissListener { dismissAction() }
        }

        // arrange texts
        val textMessage = successMessage.findViewById<AppCompatTextView>(R.id.text_message)
        textMessage.text = message

        dialog
    }
}
