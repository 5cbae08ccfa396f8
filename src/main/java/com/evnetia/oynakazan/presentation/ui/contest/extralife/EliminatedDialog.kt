/*
 * Shows an elimination popup that reports how many questions were answered correctly and offers a
 * path through the jokerAl callback. The constructor builds the dialog and makes the wildcard
 * image and both joker labels visible once, at construction, not on each showCorrectAnswers call.
 * showCorrectAnswers logs a state change, fills in the count and displays the dialog.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.presentation.ui.show
import com.oynakazanapp.android.R

class EliminatedDialog(context: Context, private val logger: AnalyticsTracker, jokerAl: () -> Unit) {
    private val dialog: Dialog
    private val textCorrectAnswers: TextView

    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.elendin_dialog, null)
        dialog = AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(layout)
                .create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.decorView?.setBackgroundResource(android.R.color.transparent)
                }
        textCorrectAnswers = layout.findViewById(R.id.text_soru_dogru_yanitladin)
        val imageWildcard = layout.findViewById<View>(R.id.image_wildcard)
        // Only labelJokerAl gets a click handler here. The wildcard image and labelJokerSatinAl
        // are made visible but react to nothing set in this class.
        val labelJokerSatinAl = layout.findViewById<View>(R.id.label_joker_satin_al)
        val labelJokerAl = layout.findViewById<View>(R.id.label_joker_al)
        imageWildcard.show()
        labelJokerSatinAl.show()
        labelJokerAl.show()

        labelJokerAl.setOnClickListener {
            // The dialog is dismissed before jokerAl runs, so the callback never finds this popup
            // still on screen.
            dialog.dismiss()
            jokerAl()
        }
        layout.findViewById<View>(R.id.label_izlemeye_devam_et).setOnClickListener { dialog.dismiss() }
    }

    /**
     * count is inserted as text, so the string resource's placeholder must be a string one (%s). With
     * %d, formatting a String argument throws.
     */
    fun showCorrectAnswers(count: Int) {
        // Only the state change is logged here. Unlike the other popups, no trackEvent call is
        // made.
        logger.trackStateChange("show_popup", "elendin", ResultState.Completed)
        textCorrectAnswers.text = textCorrectAnswers.context.getString(R.string.soru_dogru_yanitladin, count.toString())
        dialog.show()
    }

    fun hide() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
