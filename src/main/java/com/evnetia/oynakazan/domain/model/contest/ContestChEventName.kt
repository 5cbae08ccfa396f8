/*
 * Closed set of contest-channel events, where each object keeps its exact wire string in name.
 * Callers compare or send that string, not the object name.
 */
package com.evnetia.oynakazan.domain.model.contest

sealed class ContestChEventName(val name: String) {
    object ContestStart : ContestChEventName("contestStart")
    /**
     * The wire string is "exit", which differs from the object name.
     */
    object CloseContestScreen : ContestChEventName("exit")
    object ShowQuestion : ContestChEventName("showQuestion")
    object ShowCorrectAnswer : ContestChEventName("showAnswer")
    object ShowWinnerList : ContestChEventName("contestFinished")
    object CloseWinnerList : ContestChEventName("closeAwardsWindow")
    object ShowWCardPurchase : ContestChEventName("showWCPuchaseWindow")
    object CloseWCardPurchase : ContestChEventName("closeWCPuchaseWindow")
    object FetchPreset : ContestChEventName("fetchPreset")
    object SwitchStream : ContestChEventName("switchStream")
    object RequestExtraHealth : ContestChEventName("extraHealth")
    object ChooseOption : ContestChEventName("sendChoice")
    /**
     * Uses the same string "choiceElimination" as PrivateChEventName.ShowEliminatedChoice, but the
     * two sealed classes keep them as separate types.
     */
    object RequestChoiceElimination : ContestChEventName("choiceElimination")
}
