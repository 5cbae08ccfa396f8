package com.evnetia.oynakazan.presentation.ui.contest

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evnetia.oynakazan.domain.LogLevel
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.RealtimeConnection
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.domain.contest2.SendChoiceUseCase
import com.evnetia.oynakazan.domain.contest2.SendExtraLifeUseCase
import com.evnetia.oynakazan.domain.contest2.SendMessageUseCase
import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.ExtraHealthRequestModel
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.model.PresenceProfilesModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import io.ably.lib.types.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ar
import kotlinx.coroutines.channels.u
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject

class ContestViewModel : ScopedController(), ErrorMapper, CoroutineScope, KoinComponent {
    private var claimsLoaded = false
    private var chatReady = false
    private var choiceCountProtected = false
    lateinit var messageChannel: u<Pair<Message, Boolean>>

    private var ablyClient: io.ably.lib.b.a_2? = null

    private val ablySessionStore: RealtimeConnection = get()
    private val contestRepository: QuestionDecryptor = get()

    private val messageSender: SendMessageUseCase by inject()
    private val choiceSender: SendChoiceUseCase by inject()

    private val extraLifeSender: SendExtraLifeUseCase by inject()

    private val presenceProfilesData = MutableLiveData<UIResultState<PresenceProfilesModel>>()
    val presenceProfiles: LiveData<UIResultState<PresenceProfilesModel>> = presenceProfilesData
    private val questionsData = MutableLiveData<UIResultState<List<ContestQuestionItem>>>()
    val questions: LiveData<UIResultState<List<ContestQuestionItem>>> = questionsData
    val extraLifeCount = MutableLiveData<Long>()
    
    private var serverTimeOffset = 0L

    lateinit var persSession: ContestSessionStore
    lateinit var nonPersSession: ContestState

    fun subscribeToChatChannel(eventName: String, listener: io.ably.lib.b.b_2.c): Boolean {
        // wasConnected records whether the chat subscription succeeded, and this method returns
        // the same value.
        ablySessionStore.wasConnected = getResultUseCase().subscribe(nonPersSession.chatSub2, eventName, listener, null)
        if (!ablySessionStore.wasConnected) {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToChatChannel")
                putString("data", "channelName:${nonPersSession.chatSub2}, eventName:$eventName")
                putString("message", "isChatSubscribed = false")
            }, LogLevel.Error)
        } else {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToChatChannel")
                putString("data", "channelName:${nonPersSession.chatSub2}, eventName:$eventName")
                putString("message", "isChatSubscribed = true")
            }, LogLevel.Info)
        }
        return ablySessionStore.wasConnected
    }

    // The flag is cleared when the channel call succeeds.
    fun unsubscribeFromChatChannel(): Boolean {
        ablySessionStore.wasConnected = !getClaimUseCase().attach(nonPersSession.chatSub2)
        return !ablySessionStore.wasConnected
    }

    fun subscribeToContestChannel(
        listener: io.ably.lib.b.b_2.c,
        processUiTriggerModel: suspend (ContestUITriggerModel) -> Unit,
        postHistoryDequeue: () -> Unit
    ): Boolean {
        // isClosing holds the result of the contest channel subscription, and that result is what
        // this method returns. Only this channel passes a ContestChannelStateListener, so only it
        // receives the processUiTriggerModel and postHistoryDequeue callbacks. The other channels
        // pass null.
        ablySessionStore.isClosing =
            getResultUseCase().subscribe(nonPersSession.contestSub2,
                null,
                listener,
                ContestChannelStateListener(
                    this,
                    processUiTriggerModel,
                    postHistoryDequeue
                )
            )
        if (!ablySessionStore.isClosing) {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToContestChannel")
                putString("data", "channelName:${nonPersSession.contestSub2}")
                putString("message", "isContestSubscribed = false")
            }, LogLevel.Error)
        } else {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToContestChannel")
                putString("data", "channelName:${nonPersSession.contestSub2}")
                putString("message", "isContestSubscribed = true")
            }, LogLevel.Info)
        }
        return ablySessionStore.isClosing
    }

    /**
     * Loads the history of [channelName] for the contest start event.
     */
    private fun loadChannelHistory(
        channelName: String,
        dataTs: Long,
        claimsReady: Boolean
    ): Triple<List<Message>, Boolean, Boolean> {
        // Only history for the ContestStart event is requested. The meaning of the returned Triple
        // comes from subscribeWithHistory.
        return getHistorySubscriber().subscribeWithHistory(
            channelName,
            dataTs,
            ContestChEventName.ContestStart.name,
            claimsReady
        )
    }

    fun unsubscribeFromContestChannel(): Boolean {
        // The flag is set to the negated result of the call, so a successful call leaves it false
        // and this method returns true.
        ablySessionStore.isClosing = !getClaimUseCase().attach(nonPersSession.contestSub2)
        return !ablySessionStore.isClosing
    }

    fun subscribeToStatsChannel(eventName: String, listener: io.ably.lib.b.b_2.c): Boolean {
        ablySessionStore.isPaused = getResultUseCase().subscribe(nonPersSession.statsSub2, eventName, listener, null)
        // Only failure is logged for the stats channel; a successful subscription is not logged.
        if (!ablySessionStore.isPaused) {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToStatsChannel")
                putString("data", "channelName:${nonPersSession.statsSub2}, eventName:$eventName")
                putString("message", "isStatsSubscribed = false")
            }, LogLevel.Error)
        }
        return ablySessionStore.isPaused
    }

    fun unsubscribeFromStatsChannel(): Boolean {
        // As with the other channels, a successful call clears isPaused and this method returns
        // true.
        ablySessionStore.isPaused = !getClaimUseCase().attach(nonPersSession.statsSub2)
        return !ablySessionStore.isPaused
    }

    fun subscribeToPrivateChannel(eventName: String, listener: io.ably.lib.b.b_2.c): Boolean {
        // A blank privateChannel is never subscribed. The flag becomes false and the attempt is
        // logged as an error.
        ablySessionStore.isReconnecting = if(nonPersSession.privateChannel.isNotBlank())
                getResultUseCase().subscribe(nonPersSession.privateChannel, eventName, listener, null)
                    else false
        if (!ablySessionStore.isReconnecting) {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToPrivateChannel")
                putString("data", "channelName:${nonPersSession.privateChannel}, eventName:$eventName")
                putString("message", "isPrivateSubscribed = false")
            }, LogLevel.Error)
        } else {
            getLogger().log("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToPrivateChannel")
                putString("data", "channelName:${nonPersSession.privateChannel}, eventName:$eventName")
                putString("message", "isPrivateSubscribed = true")
            }, LogLevel.Info)
        }
        return ablySessionStore.isReconnecting
    }

    fun unsubscribeFromPrivateChannel(): Boolean {
        // The private unsubscribe checks and detaches by profile.profileId, not by privateChannel.
        // A blank profileId sets the flag to false and reports success without any channel call.
        ablySessionStore.isReconnecting = if(nonPersSession.profile.profileId.isNotBlank())
            !getClaimUseCase().attach(nonPersSession.profile.profileId) else false
        return !ablySessionStore.isReconnecting
    }

    fun sendMessage(message: String) {
        // The send runs under getJob(), so cancelling that job also cancels an unsent message. A
        // failed send is logged and is not retried.
        launch(ar.c() + getJob()) {
            val success =
                messageSender.send(nonPersSession.chatPub2, message)
            if (!success) {
                getLogger().log("web_socket", Bundle().apply {
                    putString("caller", "ContestViewModel->sendMessage")
                    putString("data", "message: $message")
                    putString("message", "success = false")
                }, LogLevel.Error)
            }
        }
    }

    fun chooseOption(choiceIndexes: List<Int>, questionKey: String) {
        // Choices are sent on contestPub2. Success is logged under "contest" at Info level, and
        // failure is logged under "web_socket" at Warning level.
        launch(ar.c() + getJob()) {
            val success = choiceSender.send(
                nonPersSession.contestPub2,
                choiceIndexes,
                questionKey
            )
            if (success) {
                // The selection is stored and persisted only after the send succeeds, so a failed
                // send leaves nothing recorded for questionKey. toMutableList stores a copy, so
                // later changes to the caller's list do not reach the stored selection.
                persSession.qSelectedIndexes.put(questionKey, choiceIndexes.toMutableList())
                persSession.saveState(listOf("qsi"), true)
                getLogger().log("contest", Bundle().apply {
                    putString("caller", "ContestViewModel->chooseOption")
                    putString(
                        "data",
                        "questionKey: $questionKey, choiceIndexes: ${
                            choiceIndexes.joinToString(
                                ","
                            )
                        }, channelName:${nonPersSession.contestPub2}"
                    )
                    putString("message", "success = true")
                }, LogLevel.Info)
            } else {
                getLogger().log("web_socket", Bundle().apply {
                    putString("caller", "ContestViewModel->chooseOption")
                    putString(
                        "data",
                        "questionKey: $questionKey, choiceIndexes: ${
                            choiceIndexes.joinToString(
                                ","
                            )
                        }, channelName:${nonPersSession.contestPub2}"
                    )
                    putString("message", "success = false")
                }, LogLevel.Warning)
            }
        }
    }

    fun extraLifeRequest(extraHealthRequestModel: ExtraHealthRequestModel) {
        // The analytics event is logged before the send, so it is recorded even when the request
        // later fails.
        getLogger().logEvent("use_wildcard", Bundle().apply {
            putString("item_name", "extra_life")
        })
        launch(ar.c() + getJob()) {
            val success = extraLifeSender.send(
                nonPersSession.contestPub2,
                extraHealthRequestModel
            )
            if (success) {
                // After a successful extra-life request the player returns to Playing, the
                // question is marked as having used an extra life, and it counts as correctly
                // answered. The three changed fields are then saved together under their keys.
                persSession.contestState = PlayerContestState.Playing
                // A successful request must find extraLifeCount already set, or the !! throws
                // inside the coroutine. The count drops by one per success, for example from 2 to
                // 1, with no check against going below zero here.
                extraLifeCount.value = extraLifeCount.value!! - 1
                persSession.extraLifeUsed[extraHealthRequestModel.questionKey] = true
                persSession.correctAnsweredCount++
                persSession.saveState(
                    listOf(
                        "ps",
                        "exlu",
                        "cac"
                    ),
                    true
                )

                getLogger().log("contest", Bundle().apply {
                    putString("caller", "ContestViewModel->extraLifeRequest")
                    putString(
                        "data",
                        "questionKey: ${extraHealthRequestModel.questionKey}, channelName:${nonPersSession.contestPub2}, post extraLifeCount=${extraLifeCount.value}"
                    )
                    putString("message", "success = true")
                }, LogLevel.Info)
            } else {
                getLogger().log("contest", Bundle().apply {
                    putString("caller", "ContestViewModel->extraLifeRequest")
                    putString(
                        "data",
                        "questionKey: ${extraHealthRequestModel.questionKey}, channelName:${nonPersSession.contestPub2}, extraLifeCount=${extraLifeCount.value}"
                    )
                    putString("message", "success = falsee")
                }, LogLevel.Warning)
            }
        }
    }

}
