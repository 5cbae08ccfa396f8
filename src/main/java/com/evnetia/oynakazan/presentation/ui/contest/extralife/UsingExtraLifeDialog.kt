/*
 * Shows a non-cancelable popup that plays a heart Lottie animation and closes itself about 1950 ms
 * after show(), working on the main thread.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.Window
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.oynakazanapp.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsingExtraLifeDialog(context: Context) {

    private val dialog: Dialog
    private var timerJob: Job? = null

    private val heartView: LottieAnimationView

    init {
        val containerView =
            LayoutInflater.from(context).inflate(R.layout.using_extra_life_dialog, null)
        heartView = containerView.findViewById(R.id.image_heart)

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(containerView)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        dialog = alertDialog
        // However the dialog closes, the pending auto-close and any running animation are stopped.
        dialog.setOnDismissListener {
            cancelTimer()
            if(heartView.isAnimating) {
                heartView.cancelAnimation()
            }
        }
    }

    /**
     * The timer starts before the dialog shows, and calling show() again restarts the 1950 ms
     * wait.
     */
    fun show() {
        startTimer()
        dialog.show()
        heartView.playAnimation()

    }

    /**
     * Called both by the timer and by owners; the isAnimating and isShowing checks let it run even
     * when the dialog is already closed.
     */
    fun dismiss() {
        cancelTimer()
        if(heartView.isAnimating) {
            heartView.cancelAnimation()
        }

        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    private fun startTimer() {
        cancelTimer()
        // GlobalScope ties this job to no lifecycle, so only cancelTimer stops it. Main lets
        // dismiss touch the views.
        timerJob = GlobalScope.launch(Dispatchers.Main) {
            delay(1950)
            dismiss()
        }
    }

    private fun cancelTimer() {
        timerJob?.cancel()
    }
}
