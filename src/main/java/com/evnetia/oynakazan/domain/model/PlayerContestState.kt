/*
 * Closed set of four singleton player states, each tagged with an integer code and a name, plus a
 * factory that maps codes back to states. Because each state is an object, states can be compared
 * with == as the extension functions do.
 */
package com.evnetia.oynakazan.domain.model

sealed class PlayerContestState(
    val ordinal: Int,
    val stateName: String
){

    object NotPlaying: PlayerContestState(1, "NotPlaying")

    object Playing: PlayerContestState(2, "Playing")

    object Unanswered: PlayerContestState(3, "Unanswered")

    object Eliminated: PlayerContestState(4, "Eliminated")

    companion object Factory {
        /**
         * Any code outside 1..4, for example 0 or 5, falls back to NotPlaying, so unknown codes
         * never throw.
         */
        fun fromOrdinal(ordinal: Int): PlayerContestState{
            return when(ordinal){
                1 -> NotPlaying
                2 -> Playing
                3 -> Unanswered
                4 -> Eliminated
                else -> NotPlaying // default
            }
        }
    }

}
