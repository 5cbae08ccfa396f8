package com.evnetia.oynakazan.presentation.ui.contest

import android.os.Bundle
import androidx.lifecycle.o
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticResultState
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.contest.CloseWinnerListModel
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.domain.model.contest.ShowCorrectAnswerModel
import com.evnetia.oynakazan.domain.model.contest.ShowWinnerListModel
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.ably.lib.types.Message
import kotlinx.coroutines.ab

/**
 * Turns contest channel messages into ContestUITriggerModel values, records each handled message
 * in persSession, and times windows against serverTime on the offset-corrected local clock.
 */
internal class ContestViewModel: ScopedController(), ErrorMapper, ab, org.koin.f.a_2 {

    lateinit var nonPersSession: ContestState
    lateinit var persSession: ContestSessionStore
    private val _gson: Gson

    private val answerCountdown: o<Long>
    private val extraLifeCount: o<Long>

    /**
     * Added to System.currentTimeMillis() to approximate server time. At 0 the local clock is used
     * as is.
     */
    private var serverTimeOffset: Long = 0
    /**************************************************************CHANNEL MESSAGE PARSERS****************************************************/

    private fun processShowAnswer(message: Message, quitContestGracefully: Boolean): ContestUITriggerModel {
        // When parseMessage yields null, every branch is skipped and the defaults below decide the
        // result.
        val showAnswerModel = parseMessage(message, ContestChEventName.ShowCorrectAnswer.name, ShowCorrectAnswerModel::class.java)
        var displayOvertimeDialog: Boolean? = null
        var isQuestionTimeUp = true
        var cachedQuestionKey = ""
        var isWatchAdRewardDialogOpened = true
        showAnswerModel?.let {
            isQuestionTimeUp = isAnswerTimeUp(showAnswerModel.serverTime)
            cachedQuestionKey = showAnswerModel.questionKey
            // Already out of play, so the answer is only recorded and no state or count changes.
            if(persSession.playerContestState == PlayerContestState.Eliminated || persSession.playerContestState == PlayerContestState.NotPlaying) {
                persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                // save last message timestamp.
                persSession.lastMessageTimestamp = message.timestamp
                persSession.lastMessage = _gson.toJson(showAnswerModel)
                persSession.lastMessageName = message.name
                persSession.saveState(listOf("ams","lt","lm","lmn"), false)
            }else if(persSession.playerContestState == PlayerContestState.Unanswered) {
                // With no correct answers and a graceful quit the player becomes NotPlaying;
                // otherwise Eliminated.
                persSession.playerContestState = if(persSession.correctAnsweredCount <= 0 && quitContestGracefully) {
                    //if contestant could not answer even the first question, he's a "not involved participator".
                    isWatchAdRewardDialogOpened = true
                    PlayerContestState.NotPlaying
                } else {
                    // This false survives only when wildcards are allowed, extra life is usable,
                    // the countdown is above 0 and no extra life was used for this question.
                    isWatchAdRewardDialogOpened = false
                    PlayerContestState.Eliminated
                }
                persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                // save last message timestamp.
                persSession.lastMessageTimestamp = message.timestamp
                persSession.lastMessage = _gson.toJson(showAnswerModel)
                persSession.lastMessageName = message.name
                if(!persSession.isWildcardsBlocked) {
                    if(persSession.isExtraLifeUsable) {
                        //only give the last chance if countdown not completed.
                        if(answerCountdown.a()!! > 0 ) {
                            if(persSession.playerContestState == PlayerContestState.Eliminated) {
                                // An extra life used on this question restores Playing and counts
                                // the question as correct.
                                if(persSession.extraLifeUsed[showAnswerModel.questionKey] == true) {
                                    persSession.playerContestState = PlayerContestState.Playing
                                    persSession.correctAnsweredCount++
                                    isWatchAdRewardDialogOpened = true
                                }
                            }else{
                                isWatchAdRewardDialogOpened = true
                            }
                        }else{
                            isWatchAdRewardDialogOpened = true
                        }
                    }else{
                        isWatchAdRewardDialogOpened = true
                    }
                }else{
                    isWatchAdRewardDialogOpened = true
                }
                persSession.saveState(listOf("ps","ams","lt","cac","lm","lmn"), false)
            }else if(persSession.playerContestState == PlayerContestState.Playing) {
                // A match with answerIndex counts as correct and keeps the player in Playing.
                if(isOptionSelected(showAnswerModel.questionKey, showAnswerModel.answerIndex)) {
                    persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                    // save last message timestamp.
                    persSession.lastMessageTimestamp = message.timestamp
                    persSession.lastMessage = _gson.toJson(showAnswerModel)
                    persSession.lastMessageName = message.name
                    persSession.correctAnsweredCount++
                    persSession.saveState(listOf("ams","lt","cac","lm","lmn"), false)
                }else{
                    persSession.playerContestState = PlayerContestState.Eliminated
                    persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                    // save last message timestamp.
                    persSession.lastMessageTimestamp = message.timestamp
                    persSession.lastMessage = _gson.toJson(showAnswerModel)
                    persSession.lastMessageName = message.name
                    if(!persSession.isWildcardsBlocked) {
                        if(persSession.isExtraLifeUsable) {
                            //only give the last chance if countdown not completed.
                            if(answerCountdown.a()!! > 0 ) {
                                if(persSession.extraLifeUsed[showAnswerModel.questionKey] == true) {
                                    persSession.playerContestState = PlayerContestState.Playing
                                    persSession.correctAnsweredCount++
                                }else{
                                    // The only path in this branch that leaves
                                    // isPlayerStatePermanent false.
                                    isWatchAdRewardDialogOpened = false
                                }
                            }else{
                                isWatchAdRewardDialogOpened = true
                            }
                        }else{
                            isWatchAdRewardDialogOpened = true
                        }
                    }else{
                        isWatchAdRewardDialogOpened = true
                    }
                    persSession.saveState(listOf("ps","ams","lt","cac","lm","lmn"), false)
                }
            }
        }
        // Runs even when parsing failed, in which case the flag keeps its initial true.
        persSession.isPlayerStatePermanent = isWatchAdRewardDialogOpened
        persSession.saveState(listOf("ipsp"), true)
        // True only within 3 seconds of serverTime. A failed parse leaves isQuestionTimeUp true,
        // so this is false.
        displayOvertimeDialog = !isQuestionTimeUp
        val contestUITriggerModel = ContestUITriggerModel(displayOvertimeDialog, null, null, null, cachedQuestionKey, persSession.playerContestState, true)
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> processShowAnswer")
            putString("data", "ContestUITriggerModel: $contestUITriggerModel")
        }, AnalyticResultState.Success)
        return contestUITriggerModel
    }


    private fun processShowWinnerList(message: Message, quitContestGracefully: Boolean): ContestUITriggerModel {
        val isErrorOccurred = false
        val isInvolvedInContest = false
        val showWinnerListModel = parseMessage(message, ContestChEventName.ShowWinnerList.name, ShowWinnerListModel::class.java)
        var displayWaitingWinnerListDlg: Boolean? = null
        showWinnerListModel?.let {
            persSession.contestFinishedModel = showWinnerListModel
            // save last message timestamp.
            persSession.lastMessageTimestamp = message.timestamp
            persSession.lastMessage = _gson.toJson(showWinnerListModel)
            persSession.lastMessageName = message.name
            persSession.updateWinnerState(showWinnerListModel.winners, nonPersSession.profile.userName)
            // cache winners list into memory
            nonPersSession.rows = showWinnerListModel.winners
            persSession.saveState(listOf("cfm","aic","lt","lm","lmn"), false)
            val isShowWinnersTimeUp = isShowWinnersTimeUp(showWinnerListModel.serverTime)
            // The waiting dialog is requested only within 5 seconds of serverTime; after that the
            // field stays null.
            displayWaitingWinnerListDlg = if(!isShowWinnersTimeUp) {
                true
            } else {
                null
            }
        }
        return ContestUITriggerModel(isErrorOccurred, displayWaitingWinnerListDlg, isInvolvedInContest, null, "", persSession.playerContestState, false)
    }


    private fun processCloseWinnerList(message: Message, quitContestGracefully: Boolean): ContestUITriggerModel {
        var isCloseWinnersTimeUp: Boolean? = null
        val closeWinnerListModel = parseMessage(message, ContestChEventName.CloseWinnerList.name, CloseWinnerListModel::class.java)
        closeWinnerListModel?.let {
            // save last message timestamp.
            persSession.lastMessageTimestamp = message.timestamp
            persSession.lastMessage = _gson.toJson(closeWinnerListModel)
            persSession.lastMessageName = message.name
            persSession.saveState(listOf("lt","lm","lmn"), false)
            isCloseWinnersTimeUp = isCloseWinnersTimeUp(closeWinnerListModel.serverTime)
            // This return leaves processCloseWinnerList itself, because let is inline. The !!
            // holds since the value was assigned just above. The result is false within 1 second
            // of serverTime, null after.
            return ContestUITriggerModel(null, if(!isCloseWinnersTimeUp!!) false else null, null, null, "", persSession.playerContestState, false)
        }
        // Reached only when parsing failed, so the value passed is always null.
        return ContestUITriggerModel(null, isCloseWinnersTimeUp, null, null, "", persSession.playerContestState, false)
    }

    fun updatePlayerContestState(state: PlayerContestState, questionKey: String) {
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> updatePlayerContestState")
            putString("data", "state: ${state.stateName}, questionKey: $questionKey")
        }, AnalyticResultState.Success)
        persSession.playerContestState = state
        // States set through this method are always marked permanent.
        persSession.isPlayerStatePermanent = true
        val propVariationNames = mutableListOf("ps","ipsp")
        // Only Unanswered records the question key and adds "uaq" to the saved keys.
        if(state == PlayerContestState.Unanswered) {
            persSession.unansweredQuestions.add(questionKey)
            propVariationNames.add("uaq")
        }
        persSession.saveState(propVariationNames, true)
    }

    // true once the question duration has passed since serverTime, on the offset-corrected local clock
    private fun isQuestionTimeUp(serverTime: Long, duration: Int): Boolean {
        // duration*1000 is Int arithmetic before it joins the Long sum. Example: serverTime
        // 100_000, duration 10, clock+offset 105_000 gives timeLeft 5_000, so time is not up.
        val timeLeft = (serverTime + duration*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val questionTimeUp = timeLeft <= 0
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isQuestionTimeUp")
            putString("message", "isTimeUp: $questionTimeUp")
            putString("data", "serverTime: ${serverTime}, duration: $duration, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, AnalyticResultState.Success)
        return questionTimeUp
    }

    /**
     * Same formula as isQuestionTimeUp. A negative result means the time has already passed.
     */
    fun questionTimeLeft(serverTime: Long, duration: Int): Long {
        return (serverTime + duration*1000) - (System.currentTimeMillis() + serverTimeOffset)
    }

    // true once 3 seconds have passed since serverTime
    private fun isAnswerTimeUp(serverTime: Long): Boolean {
        val timeLeft = (serverTime+3*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val answerTimeUp = timeLeft <= 0
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isAnswerTimeUp")
            putString("message", "isTimeUp: $answerTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, AnalyticResultState.Success)
        return answerTimeUp
    }

    fun remainingWinnerTime(serverTime: Long): Long {
        // Uses a 4 second window, while isShowWinnersTimeUp uses 5 seconds from the same
        // serverTime.
        return (serverTime+4*1000) - (System.currentTimeMillis() + serverTimeOffset)
    }

    // true once 5 seconds have passed since serverTime
    fun isShowWinnersTimeUp(serverTime: Long): Boolean {
        val timeLeft = (serverTime+5*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val showWinnersTimeUp = timeLeft <= 0
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isShowWinnersTimeUp")
            putString("message", "isTimeUp: $showWinnersTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, AnalyticResultState.Success)
        return showWinnersTimeUp
    }

    // true once 1 second has passed since serverTime
    private fun isCloseWinnersTimeUp(serverTime: Long): Boolean {
        val timeLeft = (serverTime+1*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val closeWinnersTimeUp = timeLeft <= 0
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isCloseWinnersTimeUp")
            putString("message", "isTimeUp: $closeWinnersTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, AnalyticResultState.Success)
        return closeWinnersTimeUp
    }

    // true once 2 seconds have passed since serverTime
    private fun isWCPurchaseTimeUp(serverTime: Long): Boolean {
        val timeLeft = (serverTime+2*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val wcPurchaseTimeUp = timeLeft <= 0
        getLogger().logEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isWCPurchaseTimeUp")
            putString("message", "isTimeUp: $wcPurchaseTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, AnalyticResultState.Success)
        return wcPurchaseTimeUp
    }


}
