/*
 * Turns a contest presence snapshot into the model for the present-users list, keeping the online
 * and in-game username lists separate.
 */
package com.evnetia.oynakazan.presentation.model

import com.evnetia.oynakazan.domain.model.contest.ContestPresenceModel

/**
 * The match against myUsername ignores case, so "Abc" and "abc" both set isMe. urlGenerator runs
 * once for each listed username.
 */
internal fun ContestPresenceModel.toViewModel(myUsername: String, urlGenerator: (String) -> String): PresenceProfilesModel {
    // Order and duplicates carry over from the source lists; an empty list becomes emptyList(),
    // and urlGenerator is not called for it.
    return PresenceProfilesModel(
        online = if (online.isEmpty()) emptyList() else online.map { username -> PresentProfileModel(username, urlGenerator(username), myUsername.equals(username, true)) },
        inGame = if (inGame.isEmpty()) emptyList() else inGame.map { username -> PresentProfileModel(username, urlGenerator(username), myUsername.equals(username, true)) })
}
