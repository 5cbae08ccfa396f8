/*
 * Names the stage layout kinds, each paired with a short string code such as "2_t" for TWO_TOP.
 */
package com.evnetia.oynakazan.presentation.ui.contest.winners

enum class StageType(val stageName: String) {
    ONE("1"), EMPTY("e"), TWO("2"), TWO_TOP("2_t"), TWO_MIDDLE("2_m"), TWO_BOTTOM("2_b"),
    THREE("3"), THREE_TOP("3_t"), THREE_MIDDLE("3_m"), THREE_BOTTOM("3_b")
}
