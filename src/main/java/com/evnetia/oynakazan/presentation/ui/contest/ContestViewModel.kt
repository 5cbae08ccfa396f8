package com.evnetia.oynakazan.presentation.ui.contest

import android.content.SharedPreferences
import android.os.Bundle
import androidx.lifecycle.LifecycleObserver
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.realtime.message.MessagePublisher
import com.evnetia.oynakazan.domain.realtime.publish.ChoiceEliminationPublisher
import com.evnetia.oynakazan.domain.realtime.publish.ChoicePublisher
import com.evnetia.oynakazan.domain.realtime.publish.ExtraHealthPublisher
import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelAttacher
import com.evnetia.oynakazan.domain.realtime.subscribe.HistoryChannelSubscriber
import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.model.contest.ContestChEventName
import com.evnetia.oynakazan.presentation.model.CloseContestScreen
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import io.ably.lib.realtime.ChannelState
import io.ably.lib.realtime.ChannelStateListener
import io.ably.lib.rest.Auth
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.parametersOf
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ContestViewModel : AppBaseViewModel(),
    KoinComponent, LifecycleObserver {

    /**
     * Managers to interact with Ably realtime mobile messaging service in different ways
     */
    private val choicePublisher: ChoicePublisher by inject()

    private val extraHealthPublisher: ExtraHealthPublisher by inject()

    private val choiceEliminationPublisher: ChoiceEliminationPublisher by inject()

    private val messagePublisher: MessagePublisher by inject()

    private val channelAttacher: ChannelAttacher by inject()

    private val historyChannelSubscriber: HistoryChannelSubscriber by inject()
    // end: Managers to interact with Ably realtime mobile messaging service in different ways

    /**
     * Shared preferences and analytics tracker
     */
    private val appShared: SharedPreferences by inject()
    private val appPreferences: AnalyticsTracker by inject()
    // end: Shared preferences and analytics tracker

    private val cdi by lazy { CompositeDisposable() }

    /**
     * Copies a question list result into a new result of the same state
     */
    private val questionsResultMapper =
        Function<UIResultState<List<ContestQuestionItem>>, UIResultState<List<ContestQuestionItem>>> { result ->
            when (result) {
                is UIResultState.Loading -> UIResultState.Loading()
                is UIResultState.Empty -> UIResultState.Empty()
                is UIResultState.Error -> UIResultState.Error(result.throwable)
                is UIResultState.Success -> UIResultState.Success(result.data)
            }
        }

    fun getSmallAvatarUrl(smallAvatar: String): String { return UserIdentifierProvider.getUserPath(smallAvatar, Constants.URL_SMALL_AVATAR) }

    /**
     * Builds the Ably token callback that answers with the given token request JSON
     * @param gson parser used to read the token request
     * @param tokenRequestJson token request in JSON form
     */
    private fun getTokenCallback(gson: Gson, tokenRequestJson: String): Auth.TokenCallback =
        Auth.TokenCallback { gson.fromJson(tokenRequestJson, Auth.TokenRequest::class.java) }

    /**
     * Koin parameters naming the contest of a successful contest result
     */
    private fun contestParametersOf(state: UIResultState<ContestResponseModel>): ParameterDefinition =
        { parametersOf("cps_" + (state as UIResultState.Success<ContestResponseModel>).data.contestId) }

    /**
     * Method used to subscribe to contest channel and perform required tasks just after subscribing to it
     * @param onContestUITrigger receives the UI trigger while the history is not subscribed yet
     * @param onFinished called once the history messages are sent
     */
    private fun subscribeToContestChannel(
        onContestUITrigger: suspend (ContestUITriggerModel) -> Unit,
        onFinished: () -> Unit
    ): ChannelStateListener = ChannelStateListener { stateChange ->
        if (stateChange.current == ChannelState.attached && !stateChange.resumed) {
            // Runs only on a fresh attach; a resumed attach keeps the earlier state, so history is
            // not replayed. The coroutine uses job, so it stops when job is cancelled.
            launch(Dispatchers.IO + job) {
                // Marked attached before the history fetch, so it holds even if that fetch fails.
                nonPersSession.isChannelAttached = true
                // The duration covers only the history request, e.g. a start at 1000 ms and a
                // return at 1250 ms gives 250.
                val startTime = System.currentTimeMillis()

                // Event 1 - get history
                val history = openChannel(nonPersSession.channel, persSession.lastMessageTimestamp, true)
                appPreferences.trackEvent("api_request", Bundle().apply {
                    putString("item_name", "ably_history")
                    putLong("duration", System.currentTimeMillis() - startTime)
                    putBoolean("is_success", history.third)
                })
                appPreferences.trackStatefulEvent("channel_history", Bundle().apply {
                    putString("caller", "ContestViewModel->subscribeToContestChannel->getContestChannelHistory")
                    putString("message", "h.size: ${history.first.size}, lastMessageTimestamp: ${persSession.lastMessageTimestamp}, startEventExists: ${history.second}")
                    // Messages are joined with ";" into one string, so a large history gives a
                    // long value.
                    putString("data", history.first.joinToString(";"))
                }, ResultState.Empty)

                // A failed history request asks the screen to close, but the steps below still run
                // with whatever history came back.
                if (!history.third) {
                    EventBus.send(CloseContestScreen)
                }

                // A start event in the history means the stored session no longer applies, so both
                // sessions are cleared and the connection is set up again before the rest of the
                // steps.
                if (history.second) {
                    persSession.reset()
                    nonPersSession.reset()
                    initializeConnection()
                    appPreferences.trackStatefulEvent("state_recovery", Bundle().apply {
                        putString("caller", "subscribeToContestChannel")
                        putString("message", "reset after history.startEventExists == true")
                    }, ResultState.Empty)
                }

                // If the last history event is one of these four, the contest is being rejoined,
                // so stateRecovering is set. Names are compared ignoring case.
                if (history.first.isNotEmpty() &&
                    (history.first.last().name.equals(ContestChEventName.ContestStart.name, true) ||
                     history.first.last().name.equals(ContestChEventName.CloseContestScreen.name, true) ||
                     history.first.last().name.equals(ContestChEventName.ShowWinnerList.name, true) ||
                     history.first.last().name.equals(ContestChEventName.CloseWinnerList.name, true))) {
                    stateRecovering = true
                }

                // Event 2 - SubscribeToHistory
                if (!nonPersSession.isSubscribedToHistory) {
                    // The UI trigger is delivered at most once per session, on the main thread;
                    // the flag is set only after the callback returns.
                    val uiTrigger = getContestUITrigger()
                    withContext(Dispatchers.Main + job) {
                        onContestUITrigger(uiTrigger)
                    }
                    nonPersSession.isSubscribedToHistory = true
                }

                // History is sent in its received order and only after the UI trigger, each
                // message paired with true.
                history.first.forEach {
                    contestSendChannel.send(it to true)
                }
                // Called on the IO coroutine after every history message is sent, not on the main
                // thread.
                onFinished()
            }
        }
    }
    // end: Method used to subscribe to contest channel and perform required tasks just after subscribing to it
}
