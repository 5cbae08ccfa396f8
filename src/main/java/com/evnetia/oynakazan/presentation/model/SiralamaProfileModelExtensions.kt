/*
 * Maps leaderboard users into SiralamaProfileModel rows and supplies display names that are never
 * blank, falling back to a localized placeholder.
 */
package com.evnetia.oynakazan.presentation.model

import android.content.Context
import com.evnetia.oynakazan.domain.model.LeaderboardUser
import com.evnetia.oynakazan.domain.model.profile.ProfileModel
import com.oynakazanapp.android.R

/**
 * A blank name, empty or whitespace only, falls back to the unknown_username string.
 */
internal fun ProfileModel.getNonEmptyName(context: Context): String {
    return if (userName.isBlank().not()) userName
    else context.getString(R.string.unknown_username)
}

/**
 * The same fallback as for ProfileModel, applied to a row's name field.
 */
internal fun SiralamaProfileModel.getNonEmptyName(context: Context): String {
    return if (name.isBlank().not()) name
    else context.getString(R.string.unknown_username)
}

/**
 * A null or blank myUsername never matches, so isMe is false. Otherwise the comparison ignores
 * case.
 */
internal fun LeaderboardUser.mapToViewModel(order: Int, myUsername: String?): SiralamaProfileModel {
    val isMe = if (myUsername.isNullOrBlank()) false else userName.equals(myUsername, true)
    // order is stored exactly as the caller passes it; this function does not compute it.
    return SiralamaProfileModel(userName, avatar, order, totalEarning, currency, isMe)
}
