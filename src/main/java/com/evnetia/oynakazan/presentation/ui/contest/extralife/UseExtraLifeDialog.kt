/*
 * Shows a non-cancelable extra-life offer with a count, a per-second countdown label and a
 * draining progress bar, then reports the choice through two callbacks. show() stores the request
 * model and starts a main-thread coroutine that updates the label each second. When the countdown
 * reaches zero, that coroutine takes the use-now path by itself. Both buttons and the automatic
 * path log a click, call their callback and dismiss. Every dismissal stops the timer and the
 * progress animation.
 */
package com.evnetia.oynakazan.presentation.ui.contest.extralife

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.model.contest.ExtraHealthRequestModel
import com.evnetia.oynakazan.presentation.ui.ProgressAnimator
import com.oynakazanapp.android.R
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * hemenKullanIn is kept in onUseNow so it can be dropped later. kullanma is captured only by the
 * dont-use listener, and it gets null if that button is clicked before show() has set a model.
 */
class UseExtraLifeDialog(
    context: Context,
    hemenKullanIn: (ExtraHealthRequestModel) -> Unit,
    kullanma: (ExtraHealthRequestModel?) -> Unit,
    private val logger: AnalyticsTracker

) : CoroutineScope {

    /**
     * Because this is a getter, it reads parentJob when a coroutine launches rather than during
     * construction. Each launch runs on the main thread, where the views may be touched, as a
     * child of parentJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + parentJob

    private val parentJob = SupervisorJob()
    /**
     * Holds only the latest countdown; startTimer cancels it before replacing it.
     */
    private var timerJob: Job? = null

    private val dialog: Dialog
    private var extraHealthRequestModel: ExtraHealthRequestModel? = null
    private var onUseNow: ((ExtraHealthRequestModel) -> Unit)? = hemenKullanIn

    private val countText: TextView
    private val timerText: TextView
    private val progressBar: ProgressBar
    private var progressAnimator: ProgressAnimator?

    init {
        val containerView =
            LayoutInflater.from(context).inflate(R.layout.use_extra_life_dialog, null)
        countText = containerView.findViewById(R.id.text_count)
        timerText = containerView.findViewById(R.id.text_timer)
        progressBar = containerView.findViewById(R.id.progress_bar)

        progressAnimator = ProgressAnimator(progressBar)
        progressAnimator?.setInterpolator(LinearInterpolator())

        val dontUse = containerView.findViewById<View>(R.id.label_simdi_kullanma)
        dontUse.setOnClickListener {
            logger.trackEvent("click", Bundle().apply { putString("item_name", "extra_life_dont_use") })
            kullanma(extraHealthRequestModel)
            dismiss()
        }

        containerView.findViewById<View>(R.id.label_hemen_kullan).setOnClickListener {
            logger.trackEvent("click", Bundle().apply { putString("item_name", "extra_life_use") })
            extraHealthRequestModel?.let { model ->
                onUseNow?.invoke(model)
            }

            dismiss()
        }

        val alertDialogBuilder = AlertDialog.Builder(context)

        // Back presses and outside touches don't close the popup, so only the two buttons, the
        // countdown or dismiss() end it.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(containerView)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.decorView?.setBackgroundResource(android.R.color.transparent)
        dialog = alertDialog
        // Stops the countdown however the dialog goes away.
        dialog.setOnDismissListener {
            cancelTimer()
        }
    }

    fun show(
        count: Long,
        timeToUse: Long, // ms
        extraHealthRequestModel: ExtraHealthRequestModel
    ) {
        logger.trackEvent("show_popup", Bundle().apply { putString("item_name", "extra_life") })
        logger.trackStateChange("show_popup", "extra_life", ResultState.Empty)
        // Assigned before startTimer so that the automatic use at the end of the countdown sees
        // this request.
        this.extraHealthRequestModel = extraHealthRequestModel
        countText.text = count.toString()
        startTimer(timeToUse)
        dialog.show()

    }

    @Suppress("unused")
    fun dismiss(unsubscribe: Boolean = false) {
        cancelTimer(unsubscribe)
        if (dialog.isShowing) {
            dialog.dismiss()
        }

        // After unsubscribe the use-now callback can no longer fire. Since parentJob is cancelled,
        // any later launch in this scope starts cancelled, so the countdown won't run again.
        if (unsubscribe) {
            onUseNow = null
            progressAnimator = null
        }

    }

    private fun startTimer(timeToUse: Long) {
        cancelTimer()
        // For timeToUse 10000, max and progress are 2000 and the animator gets 10. Integer
        // division makes any timeToUse under 1000 give 0.
        val progressBarTime = (timeToUse / 5).toInt()
        progressBar.max = progressBarTime
        progressBar.progress = progressBarTime
        val duration = progressBarTime / 200L
        progressAnimator?.animate(duration)
        progressAnimator?.setStartProgress(0)

        timerJob = launch {
            try {
                // This is the index at which the label reaches 0 seconds: 10 for both 10000 and
                // 10500 ms. The label counts down 10, 9, … 0.
                val shouldUseIndex = floor(timeToUse / 1000.0).toInt()
                // The loop needs about timeToUse ms to reach shouldUseIndex. The extra 2100 ms is
                // slack before the timeout throws.
                withTimeout(timeToUse + 2100) {
                    (0 until (timeToUse / 1000).toInt() + 2).forEach { index ->
                        timerText.text =
                            timerText.context.getString(
                                R.string.saniye,
                                ((timeToUse - index * 1000.toDouble()) / 1000).toInt().toString()
                            )
                        // At zero this repeats the use-now button's work: it logs, invokes
                        // onUseNow when a model exists, then calls dismiss, which cancels this
                        // same coroutine.
                        if (index == shouldUseIndex) {
                            logger.trackEvent("click", Bundle().apply { putString("item_name", "extra_life_use") })
                            extraHealthRequestModel?.let { model ->
                                onUseNow?.invoke(model)
                            }
                            dismiss()
                        } else {
                            // the first tick also waits out the sub-second remainder
                            val delay = if (index == 0) timeToUse % 1000 + 1000 else 1000L
                            // For 10500 ms the first wait is 1500, and nine more waits of 1000
                            // bring the total to 10500 when shouldUseIndex is reached.
                            delay(delay)
                        }
                    }
                }
            } catch (timeoutCanceledException: Exception) {
                // manual close
            }
        }
    }

    /**
     * With all set, cancelling parentJob stops every coroutine of this scope, not only the timer.
     */
    private fun cancelTimer(all: Boolean = false) {
        progressAnimator?.cancel()
        if (all) {
            parentJob.cancel()
        } else {
            timerJob?.cancel()
        }
    }
}
