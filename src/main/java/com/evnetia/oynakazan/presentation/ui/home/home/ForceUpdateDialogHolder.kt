/*
 * Builds a non-cancelable update dialog the first time it is read, and opens the app's store
 * listing when its label is tapped.
 */
package com.evnetia.oynakazan.presentation.ui.home.home

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.evnetia.oynakazan.presentation.util.openUrl

class ForceUpdateDialogHolder(context: Context) {
    /**
     * The lazy delegate inflates the layout and builds the dialog once; every later read returns
     * the same Dialog instance.
     */
    val dialog: Dialog by lazy {
        val view = LayoutInflater.from(context).inflate(R.layout.force_update_dialog, null)
        // With setCancelable(false), the back key and outside taps cannot dismiss the dialog.
        AlertDialog.Builder(context).setCancelable(false).setView(view).create().apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.decorView?.setBackgroundResource(android.R.color.transparent)
            // The width is fixed at 250 dp converted to pixels, and the height wraps the inflated
            // content.
            window?.setLayout(250.dpToPx(), ViewGroup.LayoutParams.WRAP_CONTENT)
            view.findViewById<TextView>(R.id.label_force_update).setOnClickListener {
                openUrl(
                    context,
                    "https://play.google.com/store/apps/details?id=com.oynakazanapp.android"
                )
            }
        }
    }
}
