package com.evnetia.oynakazan.presentation.ui.contest

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationResponseModel
import com.evnetia.oynakazan.domain.model.contest.GameStatsModel
import com.evnetia.oynakazan.domain.model.contest.MessageChEventName
import com.evnetia.oynakazan.domain.model.contest.PrivateChEventName
import com.evnetia.oynakazan.domain.model.contest.ReceiveMessageModel
import com.evnetia.oynakazan.domain.model.contest.StatsChEventName
import com.evnetia.oynakazan.presentation.model.ChoiceEliminationUsed
import com.evnetia.oynakazan.presentation.model.CloseContestScreen
import com.evnetia.oynakazan.presentation.util.formatCount
import io.ably.lib.realtime.Channel
import io.ably.lib.types.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import java.text.DecimalFormat

open class ContestActivity : BaseActivity() {
    private lateinit var contestMessagePagerAdapter: ContestMessagePagerAdapter//current contest messages
    private val authViewModel2: ContestViewModel by inject()//viewmodel of the contest
    private val analyticsTracker: AnalyticsTracker by inject()
    /**
     * At most one fractional digit, with none shown when it is zero: 1.5 gives "1.5" and 2.0 gives
     * "2".
     */
    private val decimalFormat: DecimalFormat = DecimalFormat("#.#")

    private inner class StatsChannelListener : Channel.MessageListener {
        override fun onMessage(message: Message) {
            launch {
                val model = withContext(Dispatchers.Default) {
                    authViewModel2.parseMessage(message, StatsChEventName.GameStats.name, GameStatsModel::class.java)
                }
                model?.also {
                    authViewModel2.pairState.update(Pair(
                            it.playerCount.formatCount(decimalFormat),
                            it.viewerCount.formatCount(decimalFormat)
                    ))
                }
            }
        }
    }

    private inner class PrivateChannelListener : Channel.MessageListener {
        override fun onMessage(message: Message) {
            launch {
                val model = withContext(Dispatchers.Default) {
                    authViewModel2.parseMessage(message, PrivateChEventName.ShowEliminatedChoice.name, ChoiceEliminationResponseModel::class.java)
                }
                model?.also {
                    // The view model is updated before the event is posted.
                    authViewModel2.onEliminateChoiceUsed(it)
                    EventBus.post(ChoiceEliminationUsed(it.questionKey))
                }
            }
        }
    }

    // Parses incoming chat messages off the main thread and appends them to the message list
    private fun createChatMessageProducer() = actor<Message> {
        // The actor handles one message fully before taking the next, so chat messages are added
        // in arrival order even though parsing runs on another thread.
        for (message in channel) {
            // Only the parsing leaves the actor's context; the adapter updates below run after it
            // returns.
            val model = withContext(Dispatchers.Default) {
                authViewModel2.parseMessage(message, MessageChEventName.ReceiveMessage.name, ReceiveMessageModel::class.java)
            }
            // A null result from parseMessage is skipped, so that message is dropped.
            model?.also {
                it.avatar = authViewModel2.getUserPath(it.userName)
                // Case-insensitive match against the session user marks the message as the user's
                // own.
                it.me = authViewModel2.nonPersSession.currentUser().userName.equals(it.userName, ignoreCase = true)
                contestMessagePagerAdapter.messageAdapter.addMessage(it)
                contestMessagePagerAdapter.scrollToLatest(true)
            }
        }
    }

    private object ErrorHandler : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
        }
    }

    private object CloseScreenHandler : (CloseContestScreen) -> Unit {
        override fun invoke(closeScreenParam: CloseContestScreen) {
        }
    }

    class ProgressLabelFormatter : CircularProgressIndicator.ProgressTextAdapter {
        /**
         * Returns an empty string, so the indicator never shows a progress label.
         */
        override fun formatText(time: Double): String = ""
    }
}
