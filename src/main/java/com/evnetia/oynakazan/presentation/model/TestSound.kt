/*
 * Each sound pairs a raw audio resource with an order number from 1 to 8. ClickDisabled reuses the
 * Locked resource but has order 0.
 */
package com.evnetia.oynakazan.presentation.model

import com.oynakazanapp.android.R

sealed class TestSound(val fileResource: Int, val idOrder: Int) {
    object CorrectAnswer : TestSound(R.raw.correct_answer, 1)
    object IncorrectAnswer : TestSound(R.raw.incorrect_answer, 2)
    object CountdownTick : TestSound(R.raw.tick_one, 3)
    object Eliminated : TestSound(R.raw.eliminated, 4)
    object Locked : TestSound(R.raw.click_disabled, 5)
    object Timeout : TestSound(R.raw.timeout, 6)
    object UsingWildcard : TestSound(R.raw.using_wildcard, 7)
    object YouWin : TestSound(R.raw.you_win, 8)

    object ClickDisabled : TestSound(R.raw.click_disabled, 0)
}
