/*
 * Invoked when the third option (index 2) is picked. It stores 2 as a tentative index through the
 * view model and always redraws option_2 with ContestState.Content. When the store succeeds,
 * option_0 and option_1 stop responding, the two wildcard controls get fixed flags, and exactly
 * two tentative indexes trigger chooseOption with that list. The Locked sound plays at the end of
 * each call.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.model.TestSound
import com.evnetia.oynakazan.presentation.ui.contest.ContestOptionView
import com.evnetia.oynakazan.presentation.ui.contest.ContestState
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel

class SelectThirdOption(
    private val viewModel: ContestViewModel,
    private val fragment: TestFragment
) : () -> Unit {

    override fun invoke() {
        selectOption()
    }

    private fun selectOption() {
        val updated = viewModel.selectTemporaryIndex(
            fragment.questionKey, 2
        )
        // Redrawn unconditionally, before the result of selectTemporaryIndex is checked.
        fragment.requireView().findViewById<ContestOptionView>(
            R.id.option_2
        ).updateState(ContestState.Content, 0L, "", 0)
        if (updated) {
            fragment.requireView().findViewById<ContestOptionView>(
                R.id.option_0
            ).setInteractive(false)
            fragment.requireView().findViewById<ContestOptionView>(
                R.id.option_1
            ).setInteractive(false)
            fragment.enableMultipleChoiceWildcard(false, false, false)
            fragment.enableChoiceEliminationWildcard(false, true, false)
            viewModel.getTemporaryIndexes(fragment.questionKey).let {
                // Any list size other than two skips submission, so one pick on its own is never
                // sent.
                if (it.size == 2) {
                    viewModel.chooseOption(it, fragment.questionKey)
                }
            }
        }
        fragment.playSound(TestSound.Locked)
    }
}
