package com.evnetia.oynakazan.presentation.ui.contest

import android.os.Bundle
import androidx.lifecycle.o
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.ThrowableFormatter
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.model.contest.CloseContestScreenModel
import com.evnetia.oynakazan.domain.model.contest.CloseWinnerListModel
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.ShowCorrectAnswerModel
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ShowWCardPurchaseModel
import com.evnetia.oynakazan.domain.model.contest.ShowWinnerListModel
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.ably.lib.types.Message
import kotlinx.coroutines.CoroutineScope

// View model for the contest screen. Restores the session state from local
// persistence and builds the UI trigger models for incoming channel messages.
class ContestViewModel : ScopedController(), ErrorMapper, CoroutineScope, org.koin.f.a_2 {
    lateinit var nonPersSession: ContestState
    lateinit var persSession: ContestSessionStore
    private val extraLifeCount: o<Long> = o()

    // Selected answer indexes per question key
    private var channelSubscriptions: MutableMap<String, List<Int>> = mutableMapOf()

    private val _gson: Gson

    private val contestRepository: QuestionDecryptor

    private val messageParser: MessageDeserializer

    private val resultStateMapper: UIResultStateMapper

    /**
     * Rebuilds the UI state after a restart from the last persisted channel message. Names are
     * matched case-insensitively, and every branch takes the player state from persSession. Both
     * lateinit sessions must be set before this runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private fun processPersLocalSession(): ContestUITriggerModel {
        getAnalyticsTracker().trackStatefulEvent(
            "state_recovery",
            Bundle().apply {
                putString("caller", "ContestViewModel -> processPersLocalSession")
                putString("data", "lastMessageName: ${persSession.getLastMessageName()}")
            },
            ResultState.Empty
        )

        // Persisted selections overwrite entries with the same key. Keys that exist only in memory
        // are kept, so calling this twice does not lose answers.
        this.persSession.getQSelectedIndexes().forEach { (key, value) ->
            this.channelSubscriptions[key] = value
        }

        // A blank name means nothing was saved, so the model is all nulls with an empty question
        // key.
        return if (persSession.getLastMessageName().isNotBlank()) {
            when {
                persSession.getLastMessageName().equals(ContestChEventName.ContestStart.name, true) -> {
                    getAnalyticsTracker().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("message", "ContestStart event exists in local persistence!")
                        },
                        ResultState.Cancelled
                    )
                    // A persisted ContestStart clears the first three flags to false rather than
                    // leaving them null. It is also logged as Cancelled.
                    ContestUITriggerModel(
                        false,
                        false,
                        false,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                // This is the only restore branch that sets the fourth field, to true. It matches
                // what handleCloseContestScreen returns live.
                persSession.getLastMessageName().equals(ContestChEventName.CloseContestScreen.name, true) ->
                    ContestUITriggerModel(
                        false,
                        false,
                        false,
                        true,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                persSession.getLastMessageName().equals(ContestChEventName.ShowWCardPurchase.name, true) -> {
                    getAnalyticsTracker().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("message", "ShowWCardPurchase event exists in local persistence!")
                        },
                        ResultState.Cancelled
                    )
                    ContestUITriggerModel(
                        null,
                        null,
                        null,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.CloseWCardPurchase.name, true) -> {
                    getAnalyticsTracker().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("message", "CloseWCardPurchase event exists in local persistence!")
                        },
                        ResultState.Cancelled
                    )
                    ContestUITriggerModel(
                        null,
                        null,
                        null,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.ShowQuestion.name, true) -> {
                    // A corrupt or mismatched stored JSON is logged and becomes null. The question
                    // is then treated as invalid and the key falls back to "".
                    val showQuestionModel: ShowQuestionModel? = try {
                        _gson.fromJson(persSession.getLastMessage(), ShowQuestionModel::class.java)
                    } catch (e: Exception) {
                        getAnalyticsTracker().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", ThrowableFormatter.formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.getLastMessage()}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isQuestionValid = if (showQuestionModel != null) {
                        // The encrypted question text comes from nonPersSession, not from
                        // persistence. If that in-memory map lacks the key, the question is
                        // invalid even though the message itself was restored.
                        val encryptedQuestion = nonPersSession.getQuestionValues()[showQuestionModel.questionKey]
                        if (!encryptedQuestion.isNullOrBlank()) {
                            val decryptedQuestion = decryptQuestion(encryptedQuestion, showQuestionModel)
                            // A question that fails to decrypt counts as timed out, so it is never
                            // shown as valid.
                            val isTimeUp = if (decryptedQuestion != null) {
                                isQuestionTimeUp(showQuestionModel.serverTime, decryptedQuestion.duration)
                            } else {
                                true
                            }
                            !isTimeUp
                        } else {
                            getAnalyticsTracker().trackStatefulEvent(
                                "contest",
                                Bundle().apply {
                                    putString("caller", "ContestViewModel -> processPersLocalSession")
                                    putString("data", "lastMessage: ${persSession.getLastMessage()}")
                                    putString("message", "encryptedQuestion is '${encryptedQuestion}'")
                                },
                                ResultState.Cancelled
                            )
                            false
                        }
                    } else {
                        false
                    }

                    // The question and correct-answer branches are the only restore paths that
                    // pass true as the last argument, and the only ones that carry a question key.
                    ContestUITriggerModel(
                        isQuestionValid,
                        null,
                        null,
                        null,
                        showQuestionModel?.questionKey ?: "",
                        persSession.getPlayerContestState(),
                        true
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.ShowCorrectAnswer.name, true) -> {
                    val showCorrectAnswerModel = try {
                        _gson.fromJson(persSession.getLastMessage(), ShowCorrectAnswerModel::class.java)
                    } catch (e: Exception) {
                        getAnalyticsTracker().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", ThrowableFormatter.formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.getLastMessage()}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isAnswerInTime = if (showCorrectAnswerModel != null) {
                        // Unlike the question branch, no decryption is needed here. Only the
                        // message's server time decides validity.
                        !isAnswerTimeUp(showCorrectAnswerModel.serverTime)
                    } else {
                        false
                    }

                    ContestUITriggerModel(
                        isAnswerInTime,
                        null,
                        null,
                        null,
                        showCorrectAnswerModel?.questionKey ?: "",
                        persSession.getPlayerContestState(),
                        true
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.ShowWinnerList.name, true) -> {
                    val showWinnerListModel = try {
                        _gson.fromJson(persSession.getLastMessage(), ShowWinnerListModel::class.java)
                    } catch (e: Exception) {
                        getAnalyticsTracker().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", ThrowableFormatter.formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.getLastMessage()}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isWinnerInTime = if (showWinnerListModel != null) {
                        !isShowWinnersTimeUp(showWinnerListModel.serverTime)
                    } else {
                        false
                    }

                    // The second field is true only while the winner window is open. Otherwise it
                    // is null rather than false.
                    ContestUITriggerModel(
                        false,
                        if (isWinnerInTime) true else null,
                        false,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.CloseWinnerList.name, true) -> {
                    val closeWinnerListModel = try {
                        _gson.fromJson(persSession.getLastMessage(), CloseWinnerListModel::class.java)
                    } catch (e: Exception) {
                        getAnalyticsTracker().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", ThrowableFormatter.formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.getLastMessage()}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isWinnerInTime = if (closeWinnerListModel != null) {
                        !isShowWinnersTimeUp(closeWinnerListModel.serverTime)
                    } else {
                        false
                    }

                    // This mirrors the winner-list branch. The second field is false only while
                    // the window is still open, otherwise null.
                    ContestUITriggerModel(
                        null,
                        if (isWinnerInTime) false else null,
                        null,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.SwitchStream.name, true) -> {
                    getAnalyticsTracker().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("message", "SwitchStream event exists in local persistence!")
                        },
                        ResultState.Cancelled
                    )
                    ContestUITriggerModel(
                        null,
                        null,
                        null,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                persSession.getLastMessageName().equals(ContestChEventName.FetchPreset.name, true) -> {
                    getAnalyticsTracker().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("message", "FetchPreset event exists in local persistence!")
                        },
                        ResultState.Cancelled
                    )
                    ContestUITriggerModel(
                        null,
                        null,
                        null,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
                else -> {
                    getAnalyticsTracker().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("message", "Unexpected event type!")
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("data", "lastMessage: ${persSession.getLastMessage()}")
                        },
                        ResultState.Failed
                    )
                    ContestUITriggerModel(
                        null,
                        null,
                        null,
                        null,
                        "",
                        persSession.getPlayerContestState(),
                        false
                    )
                }
            }
        } else {
            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.getPlayerContestState(),
                false
            )
        }
    }

    /**
     * Neither parameter is read. The persistent session, the in-memory session and the selections
     * are all cleared. The player state is read after persSession.reset(), so it reflects the
     * reset value.
     */
    private fun resetSessions(message: Message, hasTimestampExpired: Boolean): ContestUITriggerModel {
        persSession.reset()
        nonPersSession.reset()
        resetSelections()

        return ContestUITriggerModel(
            false,
            false,
            false,
            null,
            "",
            persSession.getPlayerContestState(),
            false
        )
    }

    private fun handleCloseContestScreen(message: Message, hasTimestampExpired: Boolean): ContestUITriggerModel {
        // If parsing fails, nothing is persisted, but the close-screen model below is still
        // returned.
        parseMessage<CloseContestScreenModel>(
            message,
            ContestChEventName.CloseContestScreen.name,
            CloseContestScreenModel::class.java
        )?.apply {
            // The stored message is the parsed model re-serialized with Gson, not the raw payload.
            // A later restore deserializes it back into CloseContestScreenModel, so the two must
            // stay compatible.
            persSession.setLastMessageTimestamp(message.timestamp)
            persSession.setLastMessage(_gson.toJson(this))
            persSession.setLastMessageName(message.name)
            // Only the three listed keys are saved. Their names must match whatever keys saveState
            // writes for the timestamp, message and name setters above.
            persSession.saveState(listOf("lt", "lm", "lmn"), false)
        }

        return ContestUITriggerModel(
            false,
            false,
            false,
            true,
            "",
            persSession.getPlayerContestState(),
            false
        )
    }

    private fun handleShowWCardPurchase(
        message: Message,
        hasTimestampExpired: Boolean
    ): ContestUITriggerModel {
        // An expired message is not parsed at all and returns the all-null model.
        if (hasTimestampExpired) {
            return ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.getPlayerContestState(),
                false
            )
        }

        return parseMessage<ShowWCardPurchaseModel>(
            message,
            ContestChEventName.ShowWCardPurchase.name,
            ShowWCardPurchaseModel::class.java
        )?.let {
            // The third field is true only when isWCPurchaseTimeUp returns false. Otherwise it
            // stays null and is never false. For example, a serverTime inside the purchase window
            // gives true, and one past it gives null.
            val isExtraDoorAvailable = isWCPurchaseTimeUp(it.serverTime)

            ContestUITriggerModel(
                null,
                null,
                if (!isExtraDoorAvailable) true else null,
                null,
                "",
                persSession.getPlayerContestState(),
                false
            )
        } ?: run {
            // A message that cannot be parsed falls back to the all-null model, the same as an
            // expired one.
            ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.getPlayerContestState(),
                false
            )
        }
    }
}
