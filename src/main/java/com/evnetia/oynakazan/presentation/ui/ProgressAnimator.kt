/*
 * Drives a ProgressBar's progress property with one ObjectAnimator at a time. The interpolator and
 * target are read only when animate starts, so changing them affects the next animation, not the
 * one running.
 */
package com.evnetia.oynakazan.presentation.ui

import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.widget.ProgressBar

/**
 * Used by extralife.UseExtraLifeDialog: runs a ProgressBar's progress from its
 * current value back to the start progress over the given number of seconds.
 */
class ProgressAnimator(private val progressBar: ProgressBar) {
    private var interpolator: TimeInterpolator? = null
    /**
     * The target the bar animates toward; it defaults to 0, so if it is never set the bar drains
     * to zero.
     */
    private var startProgress = 0
    private var animator: ObjectAnimator? = null

    fun setInterpolator(interpolator: TimeInterpolator) {
        this.interpolator = interpolator
    }

    fun setStartProgress(progress: Int) {
        startProgress = progress
    }

    /**
     * duration is in seconds; a running animation is replaced.
     */
    fun animate(duration: Long) {
        cancel()
        // Starts from the bar's present progress, so calling animate mid-run continues from
        // wherever the cancelled animation stopped.
        val progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, startProgress)
        // For example, a duration of 5 becomes 5000 ms.
        progressAnimator.duration = duration * 1000L
        interpolator?.let { progressAnimator.interpolator = it }
        progressAnimator.start()
        animator = progressAnimator
    }

    fun cancel() {
        animator?.cancel()
        animator = null
    }
}
