/*
 * Runs as the click action for the second option (index 1). It asks the view model to record index
 * 1 as a tentative pick, then always shows option_1 in content state. An accepted pick disables
 * option_0 and option_2, updates both wildcard controls, and passes the tentative list to
 * chooseOption when it holds exactly two entries. A locked sound follows whether or not the pick
 * was accepted.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.model.TestSound
import com.evnetia.oynakazan.presentation.ui.contest.ContestOptionView
import com.evnetia.oynakazan.presentation.ui.contest.ContestState
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel

class SelectSecondOption(
    private val viewModel: ContestViewModel,
    private val fragment: TestFragment
) : () -> Unit {

    override fun invoke() {
        selectOption()
    }

    private fun selectOption() {
        val updated = viewModel.selectTemporaryIndex(
            fragment.questionKey, 1
        )
        fragment.requireView().findViewById<ContestOptionView>(
            R.id.option_1
        ).updateState(ContestState.Content, 0L, "", 0)
        // A false result leaves the other options and both wildcards as they were.
        if (updated) {
            fragment.requireView().findViewById<ContestOptionView>(
                R.id.option_0
            ).setInteractive(false)
            fragment.requireView().findViewById<ContestOptionView>(
                R.id.option_2
            ).setInteractive(false)
            fragment.enableMultipleChoiceWildcard(false, false, false)
            fragment.enableChoiceEliminationWildcard(false, true, false)
            viewModel.getTemporaryIndexes(fragment.questionKey).let {
                // For example, [0, 1] is submitted, while [1] alone is not.
                if (it.size == 2) {
                    viewModel.chooseOption(it, fragment.questionKey)
                }
            }
        }
        fragment.playSound(TestSound.Locked)
    }

}
