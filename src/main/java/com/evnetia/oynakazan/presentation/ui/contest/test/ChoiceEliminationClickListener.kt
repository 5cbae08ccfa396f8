/*
 * Handles a tap on the choice-elimination wildcard. The elimination is requested only when the
 * session allows it and the view model still has a positive count. In both outcomes the wildcard
 * is switched off through the fragment, and only the success path passes true as the last
 * argument.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.view.View
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationRequestModel
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel

class ChoiceEliminationClickListener(
    private val viewModel:ContestViewModel,
    private val fragment: TestFragment,
    enabled:Boolean, refresh:Boolean, animate:Boolean
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val choiceEliminationCount = viewModel.choiceEliminationCount.value
        // Elimination is sent only when the session allows it and the count is positive; null
        // or zero counts as unavailable.
        if (viewModel.persSession.isChoiceEliminationUsable() &&
            choiceEliminationCount != null && choiceEliminationCount > 0L) {
            // The request carries the current wall-clock time and the fragment's answerIndex and
            // questionKey, so questionLoadCoroutine must have set those before the tap.
            viewModel.eliminateChoice(
                ChoiceEliminationRequestModel(
                    System.currentTimeMillis(),
                    fragment.answerIndex,
                    fragment.questionKey
                )
            )

            fragment.enableChoiceEliminationWildcard(false, true, true)
        } else {
            // A refused tap still disables the wildcard, with the last argument false.
            fragment.enableChoiceEliminationWildcard(false, true, false)
        }
    }
}
