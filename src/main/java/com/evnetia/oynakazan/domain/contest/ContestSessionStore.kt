/*
 * Keeps one contest session's state in memory and mirrors it to SharedPreferences, with Gson
 * turning the map and list fields into JSON strings. restoreLocalSession loads every field under a
 * short key, and saveState writes only the keys the caller names. reset clears memory and the
 * whole preferences file. userCount, award, currency and wildcardsBlocked are never stored; the
 * setters of currentStage and lastGameStage recompute them from contestStages, which is why
 * restore assigns those two stages last. updateWinnerState and the wildcard checks read the stored
 * state to answer questions about the current user.
 */
package com.evnetia.oynakazan.domain.contest

import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ContestStageItem
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationResponseModel
import com.evnetia.oynakazan.domain.model.contest.ShowCorrectAnswerModel
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ShowWinnerListModel

/**
 * Yarışma oturum durumunu SharedPreferences üzerinde yönetir.
 * Oyun state restore/save/reset işlemlerinin yürütüldüğü sınıf.
 *
 * Sorumluluklar:
 * - Soru/cevap modellerinin kaydedilip geri yüklenmesi
 * - Oyun state durumu (playerContestState, permanently lock)
 * - Kazanan listesi ve sonuç modelinin saklanması
 * - Joker seçimlerinin takip edilmesi
 * - Kullanılan jokeriler state yönetimi
 */
class ContestSessionStore(
    private var sharedPref: SharedPreferences,
    private var contestStages: List<ContestStageItem>,
    private val gson: Gson,
    private val logger: AnalyticsTracker
) {
    // Type token'ları for gson
    private val questionModelsType = object : TypeToken<Map<String, ShowQuestionModel>>() {}.type
    /**
     * Gson needs these tokens to keep the generic argument types that erasure would drop. Without
     * them, map values would come back as Gson's own generic maps instead of the model classes,
     * and a List interface token is filled with an ArrayList.
     */
    private val unansweredQuestionsType = object : TypeToken<MutableList<String>>() {}.type
    private val answerModelsType = object : TypeToken<Map<String, ShowCorrectAnswerModel>>() {}.type
    /**
     * The element type Int matters: with an untyped target Gson reads JSON numbers as Double, so
     * [0, 2] would come back as [0.0, 2.0] and the values would not be Ints.
     */
    private val qSelectedIndexesType = object : TypeToken<Map<String, MutableList<Int>>>() {}.type
    /**
     * The next three tokens have the same shape but are kept separate, one per wildcard map.
     */
    private val multipleChoiceUsedType = object : TypeToken<Map<String, Boolean>>() {}.type
    private val choiceEliminationUsedType = object : TypeToken<Map<String, Boolean>>() {}.type
    private val extraLifeUsedType = object : TypeToken<Map<String, Boolean>>() {}.type
    private val eliminatedChoicesType = object : TypeToken<Map<String, ChoiceEliminationResponseModel>>() {}.type

    // === State Fields ===
    var playerContestState: PlayerContestState = PlayerContestState.Playing

    /**
     * Stored and restored under "ipsp". Nothing in this class reads it to limit changes to
     * playerContestState, so callers must enforce its meaning themselves.
     */
    var playerStatePermanent: Boolean = false

    /**
     * The private setter only stops the map from being replaced by callers, which only restore and
     * reset do; callers can still add and remove entries. It is persisted as JSON under "qms".
     */
    var questionModels: MutableMap<String, ShowQuestionModel> = mutableMapOf()
        private set

    /**
     * Persisted under "uaq". Restore replaces the whole list, so any entries added before
     * restoreLocalSession are lost.
     */
    var unansweredQuestions: MutableList<String> = mutableListOf()
        private set

    /**
     * Persisted under "ams", keyed the same way as questionModels by string keys that callers
     * choose.
     */
    var answerModels: MutableMap<String, ShowCorrectAnswerModel> = mutableMapOf()
        private set

    /**
     * Stays null until a caller sets it. Saving while it is null writes the JSON text "null" under
     * "cfm", which is not blank, and restoring that text gives null back.
     */
    var contestFinishedModel: ShowWinnerListModel? = null

    /**
     * lastMessage ("lm") and lastMessageName ("lmn") are saved and restored but left out of
     * getStateAsString; only the timestamp is listed there.
     */
    var lastMessage: String = ""

    var lastMessageName: String = ""

    /**
     * Stored under "lt". Zero is the default both when the key is missing and after reset.
     */
    var lastMessageTimestamp: Long = 0L

    /**
     * Persisted under "qsi". Each string key maps to a list of selected indexes, and the Int token
     * above keeps those indexes as integers.
     */
    var qSelectedIndexes: MutableMap<String, MutableList<Int>> = mutableMapOf()
        private set

    /**
     * Persisted under "cac"; restore falls back to 0 when the key is absent.
     */
    var correctAnsweredCount: Int = 0

    /**
     * The three wildcard maps are persisted under "mcud", "ecud" and "exlu". Only whether any
     * value is true matters to the usability checks at the end of the class.
     */
    var multipleChoiceUsed: MutableMap<String, Boolean> = mutableMapOf()
        private set

    var choiceEliminationUsed: MutableMap<String, Boolean> = mutableMapOf()
        private set

    var extraLifeUsed: MutableMap<String, Boolean> = mutableMapOf()
        private set

    /**
     * Persisted under "ecs". It is not consulted by isChoiceEliminationUsable, which looks only at
     * choiceEliminationUsed.
     */
    var eliminatedChoices: MutableMap<String, ChoiceEliminationResponseModel> = mutableMapOf()
        private set

    /**
     * userCount, award and currency are not persisted. They come back after a restore because
     * assigning currentStage re-reads them from contestStages.
     */
    var userCount: Long = 0L
        private set

    /**
     * Holds item.award.toString() for the matched stage, so its format follows the stage item's
     * award type.
     */
    var award: String = "0"
        private set

    var currency: String = "TRY"
        private set

    // Değiştiğinde aşamaya ait kullanıcı sayısı, ödül ve para birimi güncellenir
    var currentStage: Int = 0
        set(value) {
            // Field is written first so that updateStageInfo sees the new stage; the lookup runs
            // on every assignment, including one with the same value.
            field = value
            updateStageInfo()
        }

    /**
     * Derived only from lastGameStage through updateWildcardsBlocked and never saved itself.
     */
    var wildcardsBlocked: Boolean = false
        private set

    // Değiştiğinde aşamanın joker engeli güncellenir
    var lastGameStage: Int = 0
        set(value) {
            // Assign first, then recompute, so the block flag always matches the stage just set.
            field = value
            updateWildcardsBlocked()
        }

    /**
     * Unlike the derived fields, this is saved directly under "aic" and restored as stored, not
     * recomputed.
     */
    var currentUserWinner: Boolean = false
        private set

    // === State Updates ===

    /**
     * currentStage'e ait ilk aşama kaydından kullanıcı sayısı, ödül ve para birimini alır.
     * Aşama bulunup 0'dan büyükse true döner.
     */
    private fun updateStageInfo(): Boolean {
        // Stays false unless a matching stage is found. If no stage matches, or the stage is 0 or
        // below, userCount, award and currency keep their previous values.
        var updated = false
        if (contestStages.isNotEmpty()) {
            var item: ContestStageItem? = null
            // filter plus take(1) leaves at most one element, so the loop just picks the first
            // entry whose stage equals currentStage. With entries for stages 1, 2 and 2,
            // currentStage = 2 takes the first stage-2 entry.
            for (stageItem in contestStages.filter { it.stage == currentStage }.take(1)) {
                item = stageItem
            }
            // The stage > 0 guard means stage 0, the reset value, never overwrites the fields,
            // even when contestStages has a stage-0 entry.
            if (item != null && item.stage > 0) {
                userCount = item.userCount
                award = item.award.toString()
                currency = item.currency
                updated = true
            }
        }
        return updated
    }

    /**
     * lastGameStage'e ait ilk aşama kaydından joker engelini alır; kayıt yoksa jokerler engellenir.
     */
    private fun updateWildcardsBlocked() {
        // Wildcards start blocked, so an empty stage list or a lastGameStage with no entry leaves
        // them blocked; only a matching entry can lift the block.
        var blocked = true
        if (contestStages.isNotEmpty()) {
            var item: ContestStageItem? = null
            for (stageItem in contestStages.filter { it.stage == lastGameStage }.take(1)) {
                item = stageItem
            }
            if (item != null) {
                blocked = item.blockWildcards
            }
        }
        wildcardsBlocked = blocked
    }

    /**
     * Kazanan listesine göre current user'ın kazanan olup olmadığını belirler.
     */
    fun updateWinnerState(winnerList: List<List<String?>>, myUsername: String) {
        // An empty stage list or winner list clears the flag outright in the else branch.
        if (contestStages.isNotEmpty() && winnerList.isNotEmpty()) {
            // Starts at 0, so only stages above 0 raise it. If every stage is 0 or negative, the
            // lookup below needs a stage-0 entry.
            var lastStage = 0
            for (stageItem in contestStages) {
                if (stageItem.stage > lastStage) {
                    lastStage = stageItem.stage
                }
            }
            var nameListed = false

            // Index i pairs with stage lastStage - i, but only index 0 can set nameListed. In
            // effect the user wins when the first list holds their name and an entry for the
            // highest stage exists.
            winnerList.forEachIndexed { index, stageWinners ->
                if (stageWinners.isNotEmpty() and !nameListed) {
                    contestStages.firstOrNull { it.stage == lastStage - index }?.let { _ ->
                        if (index == 0 && stageWinners.filter { it.equals(myUsername, ignoreCase = true) }.take(1).isNotEmpty()
                        ) {
                            nameListed = true
                        }
                    }
                }
            }
            // A match counts only while the player is still Playing; any other state clears the
            // flag even when the name is listed.
            currentUserWinner = nameListed && playerContestState == PlayerContestState.Playing
        } else {
            currentUserWinner = false
        }
    }

    // === State Restore/Save/Reset ===

    /**
     * SharedPreferences'ten tüm state verisini geri yükler.
     * Parse hataları loglanır, hatalı verilerde mevcut değer korunur.
     */
    fun restoreLocalSession() {
        // The state is stored as its enum ordinal, so reordering the PlayerContestState constants
        // changes how already saved values are read.
        playerContestState = PlayerContestState.fromOrdinal(
            sharedPref.getInt("ps", PlayerContestState.Playing.ordinal)
        )
        playerStatePermanent = sharedPref.getBoolean("ipsp", false)

        // Each JSON field follows the same rule. A missing or blank value leaves the field as it
        // was, and a parse failure is logged with the raw JSON and a caller tag while the current
        // value is kept.
        val questionModelsJson = sharedPref.getString("qms", "") ?: ""
        if (questionModelsJson.isNotBlank()) {
            try {
                questionModels = gson.fromJson(questionModelsJson, questionModelsType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", questionModelsJson)
                        putString("caller", "restoreLocalSession questionModelsJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        val unansweredJson = sharedPref.getString("uaq", "") ?: ""
        if (unansweredJson.isNotBlank()) {
            try {
                unansweredQuestions = gson.fromJson(unansweredJson, unansweredQuestionsType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", unansweredJson)
                        putString("caller", "restoreLocalSession unansweredQuestionsJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        val answerModelsJson = sharedPref.getString("ams", "") ?: ""
        if (answerModelsJson.isNotBlank()) {
            try {
                answerModels = gson.fromJson(answerModelsJson, answerModelsType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", answerModelsJson)
                        putString("caller", "restoreLocalSession answerModelsJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        val finishedModelJson = sharedPref.getString("cfm", "") ?: ""
        if (finishedModelJson.isNotBlank()) {
            try {
                // A plain class is enough here because ShowWinnerListModel is not generic, unlike
                // the map fields.
                contestFinishedModel = gson.fromJson(finishedModelJson, ShowWinnerListModel::class.java)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", finishedModelJson)
                        putString("caller", "restoreLocalSession contestFinishedModelJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        // Plain values need no parsing, so they fall back to their defaults when the key is
        // missing.
        lastMessage = sharedPref.getString("lm", "") ?: ""
        lastMessageName = sharedPref.getString("lmn", "") ?: ""
        lastMessageTimestamp = sharedPref.getLong("lt", 0L)

        val qIndexesJson = sharedPref.getString("qsi", "") ?: ""
        if (qIndexesJson.isNotBlank()) {
            try {
                qSelectedIndexes = gson.fromJson(qIndexesJson, qSelectedIndexesType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", qIndexesJson)
                        putString("caller", "restoreLocalSession qSelectedIndexesJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        correctAnsweredCount = sharedPref.getInt("cac", 0)

        val multipleChoiceJson = sharedPref.getString("mcud", "") ?: ""
        if (multipleChoiceJson.isNotBlank()) {
            try {
                multipleChoiceUsed = gson.fromJson(multipleChoiceJson, multipleChoiceUsedType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", multipleChoiceJson)
                        putString("caller", "restoreLocalSession multipleChoiceUsedJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        val choiceElimJson = sharedPref.getString("ecud", "") ?: ""
        if (choiceElimJson.isNotBlank()) {
            try {
                choiceEliminationUsed = gson.fromJson(choiceElimJson, choiceEliminationUsedType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", choiceElimJson)
                        putString("caller", "restoreLocalSession choiceEliminationUsedJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        val extraLifeJson = sharedPref.getString("exlu", "") ?: ""
        if (extraLifeJson.isNotBlank()) {
            try {
                extraLifeUsed = gson.fromJson(extraLifeJson, extraLifeUsedType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", extraLifeJson)
                        putString("caller", "restoreLocalSession extraLifeUsedJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        val elimChoicesJson = sharedPref.getString("ecs", "") ?: ""
        if (elimChoicesJson.isNotBlank()) {
            try {
                eliminatedChoices = gson.fromJson(elimChoicesJson, eliminatedChoicesType)
            } catch (e: Exception) {
                logger.trackStatefulEvent(
                    "deserialize",
                    Bundle().apply {
                        putString("exception", formatThrowable(e))
                        putString("data", elimChoicesJson)
                        putString("caller", "restoreLocalSession eliminatedChoicesJson")
                    },
                    ResultState.Cancelled
                )
            }
        }

        // These come last and in this order: assigning currentStage fills userCount, award and
        // currency, and assigning lastGameStage sets wildcardsBlocked. currentUserWinner is then
        // taken from storage rather than recomputed.
        currentStage = sharedPref.getInt("mls", 0)
        lastGameStage = sharedPref.getInt("lgs", 0)
        currentUserWinner = sharedPref.getBoolean("aic", false)
    }

    /**
     * Belirtilen anahtarlara ait state'i SharedPreferences'a yazar.
     * Serileştirilen değerler yalnızca boş değilse yazılır.
     *
     * @param keys Kaydedilecek state anahtarları
     * @param commit Senkron kayıt (commit) için true, asenkron (apply) için false
     */
    fun saveState(keys: List<String>, commit: Boolean) {
        // One editor gathers all writes so that they land together. Keys not in the list keep
        // their earlier stored values, and unknown keys are skipped without error.
        val editor = sharedPref.edit()
        keys.forEach { key ->
            when (key) {
                "ps" -> editor.putInt(key, playerContestState.ordinal)
                "ipsp" -> editor.putBoolean(key, playerStatePermanent)
                "qms" -> {
                    // If serialization throws, the exception is swallowed and nothing is put, so
                    // the stored value for that key stays as before.
                    try {
                        val json = gson.toJson(questionModels)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "uaq" -> {
                    try {
                        val json = gson.toJson(unansweredQuestions)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "ams" -> {
                    try {
                        val json = gson.toJson(answerModels)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "cfm" -> {
                    try {
                        // When contestFinishedModel is null this produces "null", which passes the
                        // blank check and is written.
                        val json = gson.toJson(contestFinishedModel)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "lm" -> editor.putString(key, lastMessage)
                "lmn" -> editor.putString(key, lastMessageName)
                "lt" -> editor.putLong(key, lastMessageTimestamp)
                "qsi" -> {
                    try {
                        val json = gson.toJson(qSelectedIndexes)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "cac" -> editor.putInt(key, correctAnsweredCount)
                "mcud" -> {
                    try {
                        val json = gson.toJson(multipleChoiceUsed)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "ecud" -> {
                    try {
                        val json = gson.toJson(choiceEliminationUsed)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "exlu" -> {
                    try {
                        val json = gson.toJson(extraLifeUsed)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "ecs" -> {
                    try {
                        val json = gson.toJson(eliminatedChoices)
                        if (json.isNotBlank()) editor.putString(key, json)
                    } catch (_: Exception) {
                    }
                }

                "mls" -> editor.putInt(key, currentStage)
                "lgs" -> editor.putInt(key, lastGameStage)
                "aic" -> editor.putBoolean(key, currentUserWinner)
            }
        }
        // commit writes synchronously on the calling thread and returns a result, which is ignored
        // here; apply updates memory at once and writes to disk in the background.
        if (commit) editor.commit() else editor.apply()
    }

    /**
     * Tüm state'i temizler (reset işlemi) ve kayıtlı verileri siler.
     */
    fun reset() {
        // Fields go back to the same defaults a fresh instance starts with, and the derived stage
        // fields are set explicitly before the stage setters run.
        playerContestState = PlayerContestState.Playing
        playerStatePermanent = false
        questionModels = mutableMapOf()
        unansweredQuestions = mutableListOf()
        answerModels = mutableMapOf()
        contestFinishedModel = null
        lastMessage = ""
        lastMessageName = ""
        lastMessageTimestamp = 0L
        qSelectedIndexes = mutableMapOf()
        correctAnsweredCount = 0
        multipleChoiceUsed = mutableMapOf()
        choiceEliminationUsed = mutableMapOf()
        extraLifeUsed = mutableMapOf()
        eliminatedChoices = mutableMapOf()
        userCount = 0L
        award = "0"
        currency = "TRY"
        // The setter runs updateStageInfo with stage 0, which never passes its stage > 0 check, so
        // the defaults set just above stay in place.
        currentStage = 0
        wildcardsBlocked = false
        // This assignment re-runs updateWildcardsBlocked, so the final wildcardsBlocked comes from
        // the stage-0 entry's blockWildcards, or true when contestStages has no stage-0 entry.
        lastGameStage = 0
        currentUserWinner = false

        // clear removes every entry in this preferences file, not only the keys used above. commit
        // makes the wipe finish before reset returns.
        sharedPref.edit().clear().commit()
    }

    /**
     * State'in string temsilini döndürür.
     */
    fun getStateAsString(): String {
        // Builds an insertion-ordered map in which each JSON part falls back to "" if it fails.
        // Map.toString gives text like {playerContestState=..., ...}, and any other failure is
        // logged as "state_recovery" and returns "".
        try {
            val entries = mutableMapOf<String, String>()
            entries["playerContestState"] = playerContestState.stateName
            entries["isPlayerStatePermanent"] = playerStatePermanent.toString()
            val questionModelsJson: String = try {
                gson.toJson(questionModels)
            } catch (e: Exception) {
                ""
            }
            entries["questionModels"] = questionModelsJson
            val unansweredJson: String = try {
                gson.toJson(unansweredQuestions)
            } catch (e: Exception) {
                ""
            }
            entries["unansweredQuestions"] = unansweredJson
            val answerModelsJson: String = try {
                gson.toJson(answerModels)
            } catch (e: Exception) {
                ""
            }
            entries["answerModels"] = answerModelsJson
            val finishedModelJson: String = try {
                gson.toJson(contestFinishedModel)
            } catch (e: Exception) {
                ""
            }
            entries["contestFinishedModel"] = finishedModelJson
            entries["lastMessageTimestamp"] = lastMessageTimestamp.toString()
            val qIndexesJson: String = try {
                gson.toJson(qSelectedIndexes)
            } catch (e: Exception) {
                ""
            }
            entries["qSelectedIndexes"] = qIndexesJson
            entries["correctAnsweredQCount"] = correctAnsweredCount.toString()
            val multipleChoiceJson: String = try {
                gson.toJson(multipleChoiceUsed)
            } catch (e: Exception) {
                ""
            }
            entries["multipleChoiceUsed"] = multipleChoiceJson
            val choiceElimJson: String = try {
                gson.toJson(choiceEliminationUsed)
            } catch (e: Exception) {
                ""
            }
            entries["choiceEliminationUsed"] = choiceElimJson
            val extraLifeJson: String = try {
                gson.toJson(extraLifeUsed)
            } catch (e: Exception) {
                ""
            }
            entries["extraLifeUsed"] = extraLifeJson
            val elimChoicesJson: String = try {
                gson.toJson(eliminatedChoices)
            } catch (e: Exception) {
                ""
            }
            entries["eliminatedChoices"] = elimChoicesJson
            // The usability flags are computed at the time of the call from the wildcard maps, not
            // stored values.
            entries["isExtraLifeWUsable"] = isExtraLifeUsable().toString()
            entries["isMulChoiceWUsable"] = isMultipleChoiceUsable().toString()
            entries["isElChoiceWUsable"] = isChoiceEliminationUsable().toString()
            return entries.toString()
        } catch (e: Exception) {
            logger.trackStatefulEvent(
                "state_recovery",
                Bundle().apply {
                    putString("exception", formatThrowable(e))
                    putString("caller", "getStateAsString")
                },
                ResultState.Cancelled
            )
            return ""
        }
    }

    // === Joker Usage Query Methods ===

    fun isExtraLifeUsable(): Boolean =
        !extraLifeUsed.any { it.value }

    /**
     * A wildcard stays usable until any entry in its map is true. An empty map or {"q1": false}
     * gives true, and {"q1": false, "q2": true} gives false; the same rule applies to extra life
     * above.
     */
    fun isMultipleChoiceUsable(): Boolean =
        !multipleChoiceUsed.any { it.value }

    /**
     * Only choiceEliminationUsed decides this; entries in eliminatedChoices have no effect on the
     * result.
     */
    fun isChoiceEliminationUsable(): Boolean =
        !choiceEliminationUsed.any { it.value }
}
