/*
 * Asks the user to confirm leaving. The dialog, its layout and both button handlers are created
 * lazily on first access of the dialog property, and callers show it themselves.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oynakazanapp.android.R

class ExitConfirmDialog(context: Context, yes: () -> Unit) {
    val dialog: Dialog by lazy {
        val layout = LayoutInflater.from(context).inflate(R.layout.exit_confirmation_dialog, null)
        layout.findViewById<TextView>(R.id.label_yes).setOnClickListener {
            // Reading dialog inside its own lazy initializer works because a click can only happen
            // after initialization has finished. The dialog is closed before yes runs.
            dialog.dismiss()
            yes()
        }
        layout.findViewById<TextView>(R.id.label_no).setOnClickListener { dialog.dismiss() }
        AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(layout)
                .create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
    }
}
