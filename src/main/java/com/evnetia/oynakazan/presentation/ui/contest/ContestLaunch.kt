/*
 * Builds an Intent that opens ContestActivity, carrying the three wildcard counts from the profile
 * as extras under fixed string keys that the receiving screen must read back.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.content.Context
import android.content.Intent
import com.evnetia.oynakazan.domain.model.home.HomeDataModel

fun Context.createIntent(wildcards: HomeDataModel.HomeProfileModel.ProfileWildcards): Intent {
    return Intent(this, ContestActivity::class.java).also {
        it.putExtra("extra_health_count", wildcards.extraHealth)
        it.putExtra("multiple_choice_count", wildcards.multipleChoice)
        it.putExtra("choice_elimination_count", wildcards.choiceElimination)
    }
}
