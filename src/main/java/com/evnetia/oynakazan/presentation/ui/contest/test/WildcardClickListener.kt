/*
 * Handles a tap on the double-answer wildcard, gated on session permission and a positive count.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.view.View
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel

class WildcardClickListener(
    private val viewModel:ContestViewModel,
    private val fragment: TestFragment,
    enabled:Boolean, refresh:Boolean, animate:Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {

        val multipleChoiceCount = viewModel.multipleChoiceCount.value
        // Gates on the double-answer count; null or zero refuses the wildcard.
        if (viewModel.persSession.isMultipleChoiceUsable() &&
            multipleChoiceCount != null && multipleChoiceCount > 0L) {

            // On success the double answer is set and the choices are re-rendered before the
            // wildcard is disabled.
            fragment.setDoubleAnswer()

            fragment.renderMultipleChoice()

            // Unlike the refused path, the success path passes false as the second argument.
            fragment.enableMultipleChoiceWildcard(false, false, false)
        } else {
            fragment.enableMultipleChoiceWildcard(
                false, true, false)
        }
    }

}
