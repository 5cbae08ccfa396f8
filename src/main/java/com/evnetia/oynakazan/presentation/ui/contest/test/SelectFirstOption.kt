/*
 * Handles a tap on the first answer option as a zero-argument function object. It records index 0
 * as a tentative pick for the fragment's question, then redraws option_0. If the view model
 * accepted the pick, it locks the other two options, resets both wildcard controls, and submits
 * the tentative indexes once there are two. The lock sound plays on every call.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.model.TestSound
import com.evnetia.oynakazan.presentation.ui.contest.ContestOptionView
import com.evnetia.oynakazan.presentation.ui.contest.ContestState
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel

class SelectFirstOption(
    private val viewModel: ContestViewModel,
    private val fragment: TestFragment
) : () -> Unit {

    override fun invoke() {
        selectOption()
    }

    private fun selectOption() {
        val updated = viewModel.selectTemporaryIndex(
            fragment.questionKey, 0
        )
        // This runs before the updated check, so option_0 is redrawn even when
        // selectTemporaryIndex returns false.
        fragment.requireView().findViewById<ContestOptionView>(
            R.id.option_0
        ).updateState(ContestState.Content, 0L, "", 0)
        if (updated) {
            fragment.requireView().findViewById<ContestOptionView>(
                R.id.option_1
            ).setInteractive(false)
            fragment.requireView().findViewById<ContestOptionView>(
                R.id.option_2
            ).setInteractive(false)
            fragment.enableMultipleChoiceWildcard(false, false, false)
            fragment.enableChoiceEliminationWildcard(false, true, false)
            viewModel.getTemporaryIndexes(fragment.questionKey).let {
                // Only a pair is submitted. A list holding just [0] stays tentative and
                // chooseOption is not called.
                if (it.size == 2) {
                    viewModel.chooseOption(it, fragment.questionKey)
                }
            }
        }
        fragment.playSound(TestSound.Locked)
    }

}
