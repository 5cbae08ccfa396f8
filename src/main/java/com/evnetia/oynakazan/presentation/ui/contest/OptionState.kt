package com.evnetia.oynakazan.presentation.ui.contest

/**
 * Sealed with stateless objects, so `when` can match exhaustively without else.
 */
sealed class OptionState {
    object Unselected: OptionState()
    object Correct: OptionState()
    object Incorrect: OptionState()
    object Selected: OptionState()
    object Eliminated: OptionState()
}
