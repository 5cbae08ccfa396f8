/*
 * Fixed set of singleton contest states; sealed, so an exhaustive when needs no else.
 */
package com.evnetia.oynakazan.presentation.ui.contest

sealed class ContestState {
    object Loading: ContestState()
    object Empty: ContestState()
    object Error: ContestState()
    object Content: ContestState()
    object Idle: ContestState()
}
