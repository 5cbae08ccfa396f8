/*
 * Shows a non-cancelable connection-error popup whose icon blinks for as long as it stays up. show
 * builds an AnimatorSet that fades the icon from full alpha to 0.35 and back. The set restarts
 * itself from its end callback as long as the animatorSet field still refers to it. hide and the
 * dismiss listener both clear that field before cancelling, which is what stops the loop.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.oynakazanapp.android.R

class NoInternetDialog(context: Context, private val logger: AnalyticsTracker) {
    private val dialog: Dialog
    private val imageNoInternet: ImageView
    private var animatorSet: AnimatorSet? = null

    init {
        val layout = LayoutInflater.from(context).inflate(R.layout.no_internet_dialog, null)
        imageNoInternet = layout.findViewById(R.id.image_no_internet)
        dialog = AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(layout)
                .create().apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window?.decorView?.setBackgroundResource(android.R.color.transparent)
                    // After hide has run, this finds the field already null and does nothing.
                    setOnDismissListener { animatorSet.also { animatorSet = null }?.cancel() }
                }
        // Set on the window after create to fix the width at 250dp while the height follows the
        // content.
        dialog.window?.setLayout(250.dpToPx(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun show() {
        // The guard keeps a repeated show from logging again or starting a second looping set.
        if (!dialog.isShowing) {
            logger.trackEvent("show_popup", Bundle().apply { putString("item_name", "ably_conn_error"); })
            dialog.show()
            // A cancelled set leaves alpha wherever it stopped, so it is reset to 1 first.
            imageNoInternet.alpha = 1f
            val set = AnimatorSet()
            val fadeOut = ObjectAnimator.ofFloat(imageNoInternet, "alpha", 1f, 0.35f)
            fadeOut.duration = 500L
            val fadeIn = ObjectAnimator.ofFloat(imageNoInternet, "alpha", 0.35f, 1f)
            // One cycle takes 1100 ms: 500 ms fading out, a 100 ms pause, then 500 ms fading back
            // in.
            fadeIn.startDelay = 100L
            fadeIn.duration = 500L
            set.playSequentially(fadeOut, fadeIn)
            set.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // Restart so the blinking keeps looping while the dialog is shown
                    animatorSet?.start()
                }

                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            animatorSet = set
            animatorSet?.start()
        }
    }

    fun hide() {
        // Nulled before the cancel, whose end callback would otherwise start the set again.
        animatorSet.also { animatorSet = null }?.cancel()
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
