/*
 * Builds, on first use, a cancelable untitled dialog from the new_feature_soon_dialog layout whose
 * label_tamam view dismisses it.
 */
package com.evnetia.oynakazan.presentation.ui

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oynakazanapp.android.R

class NewFeatureSoonDialog(context: Context) {
    /**
     * Lazy, so the dialog is created on the first read of this property and that same instance is
     * returned afterwards.
     */
    val dialog: Dialog by lazy { DialogCreator(context).createDialog() }

    private class DialogCreator(private val context: Context) {
        fun createDialog(): AlertDialog {
            val view = LayoutInflater.from(context).inflate(R.layout.new_feature_soon_dialog, null)

            val builder = AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(view)

            val dialog = builder.create()

            // Requested after create() but before the dialog is shown, while its content has not
            // yet been installed.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent decor background leaves only the inflated layout's own drawing
            // visible.
            dialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
            // The width is 250 passed through dpToPx, and the height follows the content.
            dialog.window?.setLayout(250.dpToPx(), ViewGroup.LayoutParams.WRAP_CONTENT)

            view.findViewById<TextView>(R.id.label_tamam).setOnClickListener { dialog.dismiss() }

            return dialog
        }
    }
}
