/*
 * Builds a completion popup once per instance and fills it on each show call with the rank and a
 * formatted amount. The constructor inflates the layout, wraps it in a cancelable AlertDialog with
 * a transparent, untitled window, and wires up the close and share views. show then logs
 * analytics, sets the three texts and displays the dialog. The share view logs a click, closes the
 * dialog and only then runs the paylas callback.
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

class CompletedDialog(context: Context, private val logger: AnalyticsTracker, paylas: () -> Unit) {
    private val dialog: Dialog
    private val textRank: TextView
    private val textRankDesc: TextView
    private val textAmount: TextView

    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.tamamladin_dialog, null)
        dialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(layout)
                .create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // The transparent decor background lets the inflated layout draw its own shape
                    // instead of the default dialog frame.
                    window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
        this.textRank = layout.findViewById(R.id.text_sira)
        this.textRankDesc = layout.findViewById(R.id.text_sira_desc)
        this.textAmount = layout.findViewById(R.id.text_miktar)
        layout.findViewById<ImageView>(R.id.image_close).setOnClickListener { dialog.dismiss() }
        layout.findViewById<View>(R.id.label_paylas).setOnClickListener {
            logger.trackEvent("click", Bundle().apply { putString("item_name", "share_tamamladin") })
            dialog.dismiss()
            paylas()
        }
    }

    fun show(rank: Long, currency: String, amount: String) {
        logger.trackEvent("show_popup", Bundle().apply { putString("item_name", "tamamladin") })
        logger.trackStateChange("show_popup", "tamamladin", ResultState.Completed)
        // Converted once and reused: a rank of 3 puts "3" both in the large rank text and into the
        // siraya_girdiniz placeholder.
        val rankText = rank.toString()
        this.textRank.text = rankText
        this.textRankDesc.text = textRankDesc.context.getString(R.string.siraya_girdiniz, rankText)
        this.textAmount.text = formatPrice(textAmount.context, 34.spToPx(), 24.spToPx(), amount, currency)
        dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
