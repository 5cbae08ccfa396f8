/*
 * Gives a chat message's displayed sender name: userName unless it is blank or whitespace-only,
 * otherwise the localized unknown_username placeholder.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.content.Context
import com.evnetia.oynakazan.domain.model.contest.ReceiveMessageModel
import com.oynakazanapp.android.R

fun ReceiveMessageModel.resolveDisplayName(context: Context): String {
    return if(userName.isNotBlank()) {
        userName
    }
    else {
        context.getString(R.string.unknown_username)
    }
}
