package com.evnetia.oynakazan.presentation.ui.contest

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.evnetia.oynakazan.data.serializeMessage
import com.evnetia.oynakazan.domain.ResultState.Empty
import com.evnetia.oynakazan.domain.ResultState.Failed
import com.evnetia.oynakazan.domain.ResultState.Warning
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationRequestModel
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationResponseModel
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.DecryptedQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.ably.lib.types.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ar
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Turns contest channel messages into UI trigger models and keeps wildcard counts and their
 * per-question use in the persisted session, which must be assigned before any wildcard or state
 * method runs.
 */
class ContestViewModel(
    private val messageParser: MessageDeserializer,
    private val contestRepository: QuestionDecryptor
) : ScopedController(), ErrorMapper, CoroutineScope, org.koin.f.a {

    /**
     * Added to the local clock so it can be compared with message timestamps.
     */
    private var serverTimeOffset: Long = 0
    lateinit var persSession: ContestSessionStore
    // When set, the next multiple choice use leaves the count unchanged once
    private var choiceCountProtected: Boolean = false

    private val extraLifeCount = MutableLiveData<Long>()
    private val choiceEliminationCount = MutableLiveData<Long>()

    fun onMultipleChoicesUsed(questionKey: String, used: Boolean) {
        getLogger8().trackEvent(
            "use_wildcard",
            Bundle().apply {
                putString("item_name", "double_answer")
            }
        )
        getLogger8().trackStatefulEvent(
            "contest",
            Bundle().apply {
                putString("caller", "ContestViewModel->onMultipleChoicesUsed")
                putString(
                    "data",
                    "questionKey: $questionKey, used:$used, mChoiceCountProtected:$choiceCountProtected, pre multipleChoiceCount=${extraLifeCount.value}"
                )
            },
            Empty
        )
        // With no protection, use decrements and un-use increments; a null count stays null. The
        // protection flag is consumed once whichever way "used" goes.
        if (!choiceCountProtected)
            extraLifeCount.value =
                if (used)
                    extraLifeCount.value?.dec()
                else
                    extraLifeCount.value?.inc()
        else
            choiceCountProtected = false
        // The per-question flag is recorded and saved even when the count was left unchanged.
        persSession.multipleChoiceUsed[questionKey] = used
        persSession.saveState(listOf("mcud"), true)
    }

    fun eliminateChoice(choiceEliminationRequestModel: ChoiceEliminationRequestModel) {
        getLogger8().trackEvent(
            "use_wildcard",
            Bundle().apply {
                putString("item_name", "eliminate_choice")
            }
        )
        // Publishing runs in a coroutine so this returns at once. The result is only logged; the
        // count changes in onEliminateChoiceUsed.
        launch(ar.c() + coroutineContext)
        {
            // A false result is logged as a Warning and not retried.
            if (!presenceRepository.publishChoiceElimination(
                    nonPersSession.contestPub2,
                    choiceEliminationRequestModel
                )
            ) {
                getLogger8().trackStatefulEvent(
                    "contest",
                    Bundle().apply {
                        putString("caller", "ContestViewModel->eliminateChoice")
                        putString(
                            "data",
                            "questionKey: ${choiceEliminationRequestModel.questionKey}, pre choiceEliminationCount=${elapsedTimeState.value}"
                        )
                        putString("message", "success = false")
                    },
                    Warning
                )
            } else
                getLogger8().trackStatefulEvent(
                    "contest",
                    Bundle().apply {
                        putString("caller", "ContestViewModel->eliminateChoice")
                        putString(
                            "data",
                            "questionKey: ${choiceEliminationRequestModel.questionKey}, pre choiceEliminationCount=${elapsedTimeState.value}"
                        )
                        putString("message", "success = true")
                    },
                    Empty
                )
        }
    }

    /**
     * Applies a confirmed elimination: decrement the count, record the use and the eliminated
     * choices under the question key, then persist both keys together.
     */
    fun onEliminateChoiceUsed(model: ChoiceEliminationResponseModel) {
        choiceEliminationCount.value = choiceEliminationCount.value?.dec()
        persSession.eliminateChoiceUsed[model.questionKey] = true
        persSession.eliminatedChoices[model.questionKey] = model
        persSession.saveState(listOf("ecud", "ecs"), true)
        getLogger8().trackStatefulEvent(
            "contest",
            Bundle().apply {
                putString("caller", "ContestViewModel->onEliminateChoiceUsed")
                putString(
                    "data",
                    "questionKey: ${model.questionKey}, post choiceEliminationCount=${choiceEliminationCount.value}, eliminatedIndexes:${model.eliminatedChoiceIndexes.joinToString(",")}"
                )
            },
            Empty
        )
    }

    /**
     * Deserializes the message body for the given event name into the requested type.
     */
    fun <T> parseMessage(message: Message, eventName: String, classType: Class<T>): T {
        return messageParser.deserialize(message, eventName, classType)
    }

    fun decryptQuestion(
        questionEncrypted: String,
        showQuestionModel: ShowQuestionModel
    ): DecryptedQuestionModel {
        return contestRepository.decryptQuestion(questionEncrypted, showQuestionModel)
    }

    /**
     * Routes a message by name to its handler. When called for a live message, it also reports
     * latency beyond the threshold.
     */
    fun updateState(
        message: Message,
        fromHistory: Boolean
    ): ContestUITriggerModel {
        getLogger8().trackStatefulEvent(
            "contest",
            Bundle().apply {
                putString("caller", "ContestViewModel -> updateState")
                putString(
                    "message",
                    "callTime: ${System.currentTimeMillis()}, serverOffset: $serverTimeOffset"
                )
                putString(
                    "data",
                    "fromHistory: $fromHistory, message: ${serializeMessage(message)}"
                )
            },
            Empty
        )
        // Read again rather than reusing the logged call time, so the two values can differ
        // slightly.
        val callTime = System.currentTimeMillis()
        // Estimated server time minus the message's send time, e.g. callTime 10_000, offset 500,
        // timestamp 8_000 gives 2_500, which is reported below.
        val eventLatency =
            (callTime + serverTimeOffset - message.timestamp)
        // Live events arriving more than two seconds off the server clock are reported as late
        if (abs(eventLatency) > 2_000L && !fromHistory) {
            val logger = getLogger8()
            logger.trackEvent(
                "socket_late_event",
                Bundle().apply {
                    putLong(
                        "duration",
                        eventLatency
                    )
                }
            )
            logger.trackStatefulEvent(
                "web_socket",
                Bundle().apply {
                    putString(
                        "caller",
                        "ContestViewModel -> updateState"
                    )
                    putString(
                        "data",
                        "eventLatency: $eventLatency"
                    )
                },
                Failed
            )
        }

        // Names are compared with the enum constant names ignoring case; the first match wins.
        val contestUITriggerModel =
            when {
                message.name.equals(ContestChEventName.ContestStart.name, true) -> {
                    resetSessions(message, fromHistory)
                }
                message.name.equals(ContestChEventName.CloseContestScreen.name, true) -> {
                    handleCloseContestScreen(message, fromHistory)
                }
                message.name.equals(ContestChEventName.ShowWCardPurchase.name, true) -> {
                    handleShowWCardPurchase(message, fromHistory)
                }
                message.name.equals(ContestChEventName.CloseWCardPurchase.name, true) -> {
                    processCloseWCardPurchase(message, fromHistory)
                }
                message.name.equals(ContestChEventName.ShowQuestion.name, true) -> {
                    processShowQuestion(message, fromHistory)
                }
                message.name.equals(ContestChEventName.ShowCorrectAnswer.name, true) -> {
                    processShowAnswer(message, fromHistory)
                }
                message.name.equals(ContestChEventName.FetchPreset.name, true) -> {
                    processFetchPreset(message, fromHistory)
                }
                message.name.equals(ContestChEventName.SwitchStream.name, true) -> {
                    processSwitchStream(message, fromHistory)
                }
                message.name.equals(ContestChEventName.ShowWinnerList.name, true) -> {
                    processShowWinnerList(message, fromHistory)
                }
                message.name.equals(ContestChEventName.CloseWinnerList.name, true) -> {
                    processCloseWinnerList(message, fromHistory)
                }

                else -> {
                    getLogger8().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString(
                                "message",
                                "Unexpected event type!"
                            )
                            putString(
                                "caller",
                                "ContestViewModel -> updateState"
                            )
                            putString(
                                "data",
                                "fromHistory: $fromHistory, message: ${serializeMessage(message)}, callTime: ${System.currentTimeMillis()}, serverOffset: $serverTimeOffset"
                            )
                        },
                        Failed
                    )
                    // Unknown events yield a model with no question, answer or winner list. It
                    // carries the persisted player state so the screen keeps it, and fromHistory
                    // is always false here.
                    ContestUITriggerModel(
                        showQuestionModel = null,
                        question = null,
                        showAnswerModel = null,
                        showWinnerList = null,
                        roadMapImage = "",
                        playerContestState = persSession.playerContestState,
                        fromHistory = false
                    )
                }
            }

        return contestUITriggerModel
    }

}
