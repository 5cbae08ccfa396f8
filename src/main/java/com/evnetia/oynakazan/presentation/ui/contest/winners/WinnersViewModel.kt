/*
 * Turns JSON strings of contest stages and per-stage winner usernames into a flat list of display
 * rows for a winners screen. Callers first parse each string with the two parse methods, which
 * give an empty list for blank or unparsable input. They then pass both results to
 * buildStageProfiles. It pairs each winner list with a stage by counting down from the highest
 * stage number and tags each username with a layout kind by its position. Avatar URLs are built
 * from a prefix loaded once at construction.
 */
package com.evnetia.oynakazan.presentation.ui.contest.winners

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnetia.oynakazan.domain.home.AvatarPrefixesLoader
import com.evnetia.oynakazan.domain.model.ContestStageItem
import com.evnetia.oynakazan.domain.model.home.AvatarPrefixes
import com.evnetia.oynakazan.presentation.model.StageProfileModel
import java.lang.reflect.Type

class WinnersViewModel constructor(
    avatarPrefixesLoader: AvatarPrefixesLoader,
    private val gson: Gson
) : ViewModel() {

    private val avatarPrefixes: AvatarPrefixes? = avatarPrefixesLoader.loadAvatarPrefixes()
    /**
     * Trimming a trailing slash lets buildAvatarUrl add exactly one separator; with no prefix
     * loaded, URLs come out as "/username".
     */
    private val avatarBaseUrl: String = avatarPrefixes?.large?.trimEnd('/') ?: ""

    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds
     * ContestStageItem objects rather than untyped maps.
     */
    private val listContestStageType: Type by lazy {
        object : TypeToken<List<ContestStageItem>>() {}.type
    }

    private val listWinnerListType: Type by lazy {
        object : TypeToken<List<List<String>>>() {}.type
    }

    fun parseContestStages(json: String): List<ContestStageItem> {
        if (json.isBlank()) return emptyList()
        // Any exception, including malformed JSON, is swallowed and yields an empty list.
        return try {
            gson.fromJson(json, listContestStageType)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun parseWinnerLists(json: String): List<List<String>> {
        if (json.isBlank()) return emptyList()
        return try {
            gson.fromJson(json, listWinnerListType)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun buildStageProfiles(
        contestStages: List<ContestStageItem>,
        winnerList: List<List<String>>
    ): List<StageProfileModel> {
        // If contestStages is empty, lastStage stays 0 and only a winner list at index 0 could
        // match a stage numbered 0.
        var lastStage = 0
        contestStages.forEach { if (it.stage > lastStage) lastStage = it.stage }
        val stageProfileList = ArrayList<StageProfileModel>()

        // The winner list at index i belongs to stage (lastStage - i)
        winnerList.forEachIndexed { index, usernames ->
            if (usernames.isNotEmpty()) {
                // With stages 1 to 3, lastStage is 3, so index 0 maps to stage 3, index 1 to stage
                // 2 and index 2 to stage 1; a list with no matching stage is skipped and gets no
                // separator row.
                val stageItem = contestStages.firstOrNull { it.stage == lastStage - index } ?: return@forEachIndexed
                // The first list uses the ONE kind for every row, the second uses the TWO family,
                // and every later list uses the THREE family.
                when (index) {
                    0 -> usernames.forEach { username ->
                        stageProfileList.add(
                            StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.ONE.stageName)
                        )
                    }
                    1 -> usernames.forEachIndexed { i, username ->
                        when {
                            // A lone winner gets the plain kind; otherwise the first is TOP, the
                            // last is BOTTOM and the rest are MIDDLE, so three names give TOP,
                            // MIDDLE, BOTTOM and two give TOP, BOTTOM.
                            usernames.size == 1 -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.TWO.stageName)
                            )
                            i == 0 -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.TWO_TOP.stageName)
                            )
                            i == usernames.size - 1 -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.TWO_BOTTOM.stageName)
                            )
                            else -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.TWO_MIDDLE.stageName)
                            )
                        }
                    }
                    else -> usernames.forEachIndexed { i, username ->
                        when {
                            usernames.size == 1 -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.THREE.stageName)
                            )
                            i == 0 -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.THREE_TOP.stageName)
                            )
                            i == usernames.size - 1 -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.THREE_BOTTOM.stageName)
                            )
                            else -> stageProfileList.add(
                                StageProfileModel(username, buildAvatarUrl(username), stageItem.award.toString(), stageItem.currency, StageType.THREE_MIDDLE.stageName)
                            )
                        }
                    }
                }
                // A blank row with the EMPTY kind closes each stage's group as a separator.
                if (usernames.isNotEmpty()) {
                    stageProfileList.add(StageProfileModel("", "", "", "", StageType.EMPTY.stageName))
                }
            }
        }

        return stageProfileList
    }

    private fun buildAvatarUrl(username: String) = "$avatarBaseUrl/$username"
}
