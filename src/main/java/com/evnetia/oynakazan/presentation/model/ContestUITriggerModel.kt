/*
 * Bundles nullable screen flags with a question key, a player contest state and a processing flag.
 */
package com.evnetia.oynakazan.presentation.model

import com.evnetia.oynakazan.domain.model.PlayerContestState

data class ContestUITriggerModel(
    val showTest: Boolean?,
    val showWinners: Boolean?,
    val showWCPurchase: Boolean?,
    val closeScreen: Boolean?,

    val questionKey: String,
    val playerContestState: PlayerContestState,
    val processPlayerState: Boolean
) {
    /**
     * Replaces the generated string so the player state prints only its stateName; null flags
     * print as null.
     */
    override fun toString(): String {
        return "showTest:" + showTest + "; showWinners:" + showWinners + "; showWCPurchase:" + showWCPurchase + "; closeScreen:" + closeScreen + "; questionKey:" + questionKey + "; playerContestState:" + playerContestState.stateName + "; processPlayerState:" + processPlayerState

    }
}
