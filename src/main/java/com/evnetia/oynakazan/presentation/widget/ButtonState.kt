/*
 * Lists the three display states that ButtonStateful switches between.
 */
package com.evnetia.oynakazan.presentation.widget

enum class ButtonState {
    IDLE, LOADING, SUCCESS
}
