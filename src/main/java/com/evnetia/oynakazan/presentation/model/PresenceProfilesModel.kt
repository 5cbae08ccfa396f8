/*
 * Groups profiles into two lists, one online and one in game.
 */
package com.evnetia.oynakazan.presentation.model

data class PresenceProfilesModel(
    val online: List<PresentProfileModel>,
    val inGame: List<PresentProfileModel>
)
