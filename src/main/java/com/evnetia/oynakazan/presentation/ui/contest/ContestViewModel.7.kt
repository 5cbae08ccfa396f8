package com.evnetia.oynakazan.presentation.ui.contest

import android.os.Bundle
import androidx.lifecycle.o
import com.google.gson.Gson
import com.evnetia.oynakazan.data.serializeMessage
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.contest.CloseWCardPurchaseModel
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.FetchPresetModel
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.evnetia.oynakazan.domain.model.contest.SwitchStreamModel
import com.evnetia.oynakazan.domain.contest2.FetchPresetsUseCase
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.ably.lib.types.Message
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.ab

class ContestViewModel(
    private val messageParser: MessageDeserializer,
    private val contestRepository: QuestionDecryptor,
    private val fetchPreSet: FetchPresetsUseCase,
    private val gson: Gson
) :
    ScopedController(), ErrorMapper, ab, org.koin.f.a_2 {

    /**
     * Every handler reads persSession.playerContestState, so both lateinit sessions must be
     * assigned before the first message. Otherwise access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var persSession: ContestSessionStore
    lateinit var nonPersSession: ContestState
    private var ablyRealtime: io.ably.lib.b.a_2? = null

    private val contestErrorState = o<String>()
    private val answerCountdown = o(0L)
    private val extraLifeCount = o(0L)
    private val choiceEliminationCount = o(0L)

    /**
     * Handles CloseWCardPurchase. A parse failure or a history message gives a trigger with every
     * optional field null.
     */
    private fun processCloseWCardPurchase(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        // History messages are ignored here and get a neutral trigger. Only processShowQuestion
        // replays history into session state.
        return if (!fromHistory) {
            val closeWCardPurchaseModel = parseMessage(
                message,
                ContestChEventName.CloseWCardPurchase.name,
                CloseWCardPurchaseModel::class.java
            )
            if (closeWCardPurchaseModel != null) {
                val serverTime = closeWCardPurchaseModel.serverTime
                // false while the purchase window is still open, null once it has passed
                val closeWCPurchaseDialog = if (!isWCPurchaseTimeUp(serverTime)) false else null

                ContestUITriggerModel(
                    null,
                    null,
                    closeWCPurchaseDialog,
                    null,
                    "",
                    persSession.playerContestState,
                    false
                )
            } else {
                ContestUITriggerModel(
                    null,
                    null,
                    null,
                    null,
                    "",
                    persSession.playerContestState,
                    false
                )
            }
        } else {
            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        }
    }

    /**
     * Handles FetchPreset. It kicks off a preset fetch whose result updates questionValues and
     * questionsState. The returned trigger is always the same neutral value.
     */
    private fun processFetchPreset(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        // History messages never start a preset fetch, so a replay cannot refetch and overwrite
        // questionValues.
        return if (!fromHistory) {
            val fetchPreset = parseMessage(
                message,
                ContestChEventName.FetchPreset.name,
                FetchPresetModel::class.java,
            )
            if (fetchPreset != null) {
                if (!fetchPreset.fetchUrl.isNullOrBlank()) {
                    // The fetch is asynchronous. The trigger below is returned at once, and the
                    // result reaches the UI only through questionsState. The subscription is added
                    // to disposables so it is disposed along with them.
                    fetchPreSet
                        .fetchPresets(fetchPreset.fetchUrl)
                        .map { uiResultStateMapper.mapFromResponseState(it) }
                        .map { UIResultStateMapper2.mapResultState(it) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onNext = {
                                when (it) {
                                    is UIResultState.Success -> {
                                        // An empty preset list leaves questionValues unchanged,
                                        // but the Success result is still pushed to
                                        // questionsState.
                                        if (it.data.isNotEmpty()) {
                                            nonPersSession.updateQuestionValues(it.data)

                                            logger.trackStatefulEvent(
                                                tag = "contest",
                                                params = Bundle().apply {
                                                    putString("caller", "ContestViewModel -> processFetchPreset")
                                                    putString("data", it.data.joinToString(","))
                                                    putString("message", "success")
                                                },
                                                resultState = ResultState.Empty
                                            )
                                        }
                                    }
                                    else -> {
                                        // no-op
                                    }
                                }

                                questionsState.b(it)
                            },
                            onError = {
                                logger.trackStatefulEvent(
                                    tag = "view_model",
                                    params = Bundle().apply {
                                        putString("exception", it.formatThrowable())
                                        putString("caller", "ContestViewModel->processFetchPreset")
                                    },
                                    resultState = ResultState.Cancelled
                                )

                                questionsState.b(UIResultState.Error(handleError(it)))
                            }
                        )
                        .addTo(disposables)
                } else {
                    logger.trackStatefulEvent(
                        tag = "contest",
                        params = Bundle().apply {
                            putString("caller", "ContestViewModel -> processFetchPreset")
                            putString(
                                "data",
                                "fromHistory: $fromHistory, message: ${message.serializeMessage()}"
                            )
                            // The value is logged in quotes so null, empty and whitespace-only
                            // URLs can be told apart.
                            putString("message", "fetchUrl is '${fetchPreset.fetchUrl}'")
                        },
                        resultState = ResultState.Cancelled
                    )
                }
            }

            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        } else {
            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        }
    }

    /**
     * Handles SwitchStream. It updates the session's stream source when a non-blank URL is given,
     * and always returns a neutral trigger.
     */
    private fun processSwitchStream(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        // A replayed SwitchStream is dropped, so the current source is not replaced by an older
        // URL.
        return if (!fromHistory) {
            val switchStreamModel = parseMessage(
                message,
                ContestChEventName.SwitchStream.name,
                SwitchStreamModel::class.java
            )
            if (switchStreamModel != null) {
                if (!switchStreamModel.streamUrl.isNullOrBlank()) {
                    // source is assigned before the URL is pushed to contestErrorState. A blank
                    // URL leaves both unchanged.
                    nonPersSession.source = switchStreamModel.streamUrl
                    contestErrorState.a(switchStreamModel.streamUrl)
                } else {
                    logger.trackStatefulEvent(
                        tag = "contest",
                        params = Bundle().apply {
                            putString("caller", "ContestViewModel -> processSwitchStream")
                            putString(
                                "data",
                                "fromHistory: $fromHistory, message: ${message.serializeMessage()}"
                            )
                            // Quoted for the same reason as the fetchUrl log: null, empty and
                            // blank values read differently.
                            putString("message", "streamUrl is '${switchStreamModel.streamUrl}'")
                        },
                        resultState = ResultState.Cancelled
                    )
                }
            }

            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        } else {
            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        }
    }

    /**
     * Handles ShowQuestion for both live and history messages. It decrypts the question, updates
     * and persists the player's state, and builds the trigger that shows or skips the question.
     */
    private fun processShowQuestion(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        val showQuestionModel =
            messageParser.deserialize(
                message,
                ContestChEventName.ShowQuestion.name,
                ShowQuestionModel::class.java
            )

        // true unless the question was decrypted and its time check returned false
        val questionTimeUp = if (showQuestionModel != null) {
            // questionValues is filled by processFetchPreset. If a question arrives before its
            // preset has been fetched, this lookup is null, the miss is logged, and the trigger's
            // first field comes out false.
            val encryptedQuestion = nonPersSession.questionValues[showQuestionModel.questionKey] as String?

            if (!encryptedQuestion.isNullOrBlank()) {
                // Time handling below depends on the decrypted duration, so nothing is recorded
                // for a question that cannot be decrypted.
                val decrypted = decryptQuestion(encryptedQuestion, showQuestionModel)
                if (decrypted != null) {
                    val duration = decrypted.duration
                    val serverTime = showQuestionModel.serverTime
                    val timeUp = isQuestionTimeUp(serverTime, duration)

                    if (timeUp) {
                        // Past the time limit, a Playing player who has not answered either spends
                        // an extra life (Unanswered) or is taken out of play.
                        if (persSession.playerContestState == PlayerContestState.Playing) {
                            // An already answered question keeps playerContestState as it is and
                            // only records the message and stage.
                            if (persSession.qSelectedIndexes.containsKey(showQuestionModel.questionKey)) {
                                persSession.apply {
                                    questionModels[showQuestionModel.questionKey] = showQuestionModel
                                    lastMessageTimestamp = message.timestamp
                                    // The parsed model is stored as JSON, not the raw message
                                    // payload.
                                    lastMessage = gson.toJson(showQuestionModel)
                                    lastMessageName = message.name
                                    lastGameStage = showQuestionModel.stage
                                    currentStage = showQuestionModel.stage

                                    saveState(
                                        listOf(
                                            "qms",
                                            "lt",
                                            "lgs",
                                            "mls",
                                            "lm",
                                            "lmn"
                                        ),
                                        false
                                    )
                                }
                            } else {
                                // The extra-life path needs wildcards unblocked, an extra life
                                // usable and answerCountdown above zero; failing any of these
                                // falls through to elimination. The !! throws if answerCountdown
                                // holds null.
                                if (!persSession.isWildcardsBlocked && persSession.isExtraLifeUsable && answerCountdown.a()!! > 0L) {
                                    persSession.apply {
                                        playerContestState = PlayerContestState.Unanswered
                                        questionModels[showQuestionModel.questionKey] = showQuestionModel
                                        lastMessageTimestamp = message.timestamp
                                        lastMessage = gson.toJson(showQuestionModel)
                                        lastMessageName = message.name
                                        lastGameStage = showQuestionModel.stage
                                        currentStage = showQuestionModel.stage
                                        unansweredQuestions.add(showQuestionModel.questionKey)

                                        // "ps" and "uaq" appear only in branches that reassign
                                        // playerContestState or add to unansweredQuestions. Keep
                                        // each list in step with the fields its branch changes.
                                        saveState(
                                            listOf(
                                                "ps",
                                                "qms",
                                                "lt",
                                                "lgs",
                                                "mls",
                                                "uaq",
                                                "lm",
                                                "lmn"
                                            ),
                                            false
                                        )

                                    }
                                } else {
                                    persSession.apply {
                                        playerContestState =
                                            if (persSession.correctAnsweredCount > 0 || !fromHistory) {
                                                PlayerContestState.Eliminated
                                            } else {
                                                PlayerContestState.NotPlaying
                                            }
                                        questionModels[showQuestionModel.questionKey] = showQuestionModel
                                        lastMessageTimestamp = message.timestamp
                                        lastMessage = gson.toJson(showQuestionModel)
                                        lastMessageName = message.name
                                        lastGameStage = showQuestionModel.stage
                                        currentStage = showQuestionModel.stage

                                        saveState(
                                            listOf(
                                                "ps",
                                                "qms",
                                                "lt",
                                                "lgs",
                                                "mls",
                                                "lm",
                                                "lmn"
                                            ),
                                            false
                                        )
                                    }
                                }
                            }
                        } else {
                            // A player who is not Playing still has the message recorded, but
                            // currentStage is left unchanged and "mls" is not saved.
                            persSession.apply {
                                questionModels[showQuestionModel.questionKey] = showQuestionModel
                                lastMessageTimestamp = message.timestamp
                                lastMessage = gson.toJson(showQuestionModel)
                                lastMessageName = message.name
                                lastGameStage = showQuestionModel.stage

                                saveState(
                                    listOf("qms", "lt", "lgs", "lm", "lmn"),
                                    false
                                )
                            }
                        }
                    } else {
                        // The question is still open. Every player gets the message recorded, and
                        // only a Playing player advances currentStage.
                        persSession.apply {
                            questionModels[showQuestionModel.questionKey] = showQuestionModel
                            lastMessageTimestamp = message.timestamp
                            lastMessage = gson.toJson(showQuestionModel)
                            lastMessageName = message.name
                            lastGameStage = showQuestionModel.stage

                            if (persSession.playerContestState == PlayerContestState.Playing) {
                                currentStage = showQuestionModel.stage
                            }

                            saveState(
                                listOf(
                                    "qms",
                                    "lt",
                                    "lgs",
                                    "mls",
                                    "lm",
                                    "lmn"
                                ),
                                false
                            )
                        }
                    }

                    timeUp
                } else {
                    // Decryption failed: nothing is written to persSession and the question counts
                    // as timed up.
                    true
                }
            } else {
                logger.trackStatefulEvent(
                    tag = "contest",
                    params = Bundle().apply {
                        putString("caller", "ContestViewModel -> processShowQuestion")
                        // The whole message is logged so a key missing from questionValues can be
                        // traced to its preset.
                        putString("data", "message: $message, fromHistory: $fromHistory")
                        putString("message", "encryptedQuestion is '$encryptedQuestion'")
                    },
                    resultState = ResultState.Cancelled
                )

                true
            }
        } else {
            true
        }

        // This runs for every ShowQuestion, including history replays and messages that failed to
        // parse or decrypt. It is saved on its own with true as the second argument, while the
        // branch saves above all pass false.
        persSession.playerStatePermanent = true
        persSession.saveState(listOf("ipsp"), true)

        // The first field is true only when the question decrypted and isQuestionTimeUp returned
        // false. The last field is true here and false in every other handler.
        return ContestUITriggerModel(
            !questionTimeUp,
            null,
            null,
            null,
            showQuestionModel?.questionKey ?: "",
            persSession.playerContestState,
            true
        ).also {
            logger.trackStatefulEvent(
                tag = "contest",
                params = Bundle().apply {
                    putString("caller", "ContestViewModel -> processShowQuestion")
                    putString("data", "ContestUITriggerModel: $it")
                },
                resultState = ResultState.Empty
            )
        }
    }
}
