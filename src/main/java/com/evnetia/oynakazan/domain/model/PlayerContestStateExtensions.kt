/*
 * Treats Eliminated the same as NotPlaying; Playing and Unanswered return false.
 */
package com.evnetia.oynakazan.domain.model

fun PlayerContestState.isNotPlaying(): Boolean{
    return this == PlayerContestState.NotPlaying
            || this == PlayerContestState.Eliminated
}
