package com.evnetia.oynakazan.presentation.ui.contest

import android.content.SharedPreferences
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.o
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.contest.RealtimeConnection
import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.contest2.ContestIdProvider
import com.evnetia.oynakazan.domain.contest2.JoinContestUseCase
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.PresentUsersUseCase
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionCloser
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import com.evnetia.oynakazan.domain.realtime.message.MessagePublisher
import com.evnetia.oynakazan.domain.realtime.publish.ChoiceEliminationPublisher
import com.evnetia.oynakazan.domain.realtime.publish.ChoicePublisher
import com.evnetia.oynakazan.domain.usecase.realtime.publish.ChoiceSubscriber
import com.evnetia.oynakazan.domain.realtime.publish.ExtraHealthPublisher
import com.evnetia.oynakazan.domain.realtime.subscribe.ChannelAttacher
import com.evnetia.oynakazan.domain.realtime.subscribe.HistoryChannelSubscriber
import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.PresenceProfilesModel
import com.evnetia.oynakazan.presentation.model.StageProfileModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.ui.contest.winners.StageType
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.reactivex.b.b_2
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class ContestViewModel(
    private val contestIdProvider: ContestIdProvider,
    private val joinContestUseCase: JoinContestUseCase,
    private val messageDeserializer: MessageDeserializer,
    private val presentUsersUseCase: PresentUsersUseCase,
    private val questionDecryptor: QuestionDecryptor,
    private val realtimeConnection: RealtimeConnection,
) :
    ErrorMapper, ScopedController(), CoroutineScope, KoinComponent {
    // Contest flow and Ably states

    private var contestConnected = false
    private var pendingUpdate = false
    private var historyCompleted = false
    private var profileChannelSubscribed = false
    private var initialTokenDone = false
    private var lastStageMessages = false
    private var mostFrequentEventChosen = false
    private var lastTimestamp = 0L
    private var completed = false
    lateinit var persSession: ContestSessionStore
    lateinit var nonPersSession: ContestState

    // Use cases
    private val presenceUseCase: ConnectionOpener by inject()
    private val questionUseCase: ConnectionCloser by inject()
    private val stageUseCase: ConnectionStateObserver by inject()
    private val resultUseCase: MessageChannelSubscriber by inject()

    private val channelHistory: HistoryChannelSubscriber by inject()

    private val claimUseCase: ChannelAttacher by inject()

    private val submitUseCase: MessagePublisher by inject()

    private val answerUseCase: ChoicePublisher by inject()

    private val rankUseCase: ChoiceEliminationPublisher by inject()

    private val getChoicesUseCase: ChoiceSubscriber by inject()

    private val scoreUseCase: ExtraHealthPublisher by inject()

    // SharedPreferences and other dependencies
    private val contestInfosSharedPref: Lazy<SharedPreferences> =
        inject(named(PreferenceKeys.CONTEST_PREF_KEY))

    /**
     * Each Lazy defers its Koin lookup until first access, so construction does not resolve these
     * dependencies.
     */
    private fun getPrefs() = contestInfosSharedPref.value

    private val logger: Lazy<AnalyticsTracker> = inject()
    private fun getLogger() = logger.value

    private val compositeDisposable: Lazy<b_2> =
        inject()

    private fun getDisposables() = compositeDisposable.value

    private val contestUseCase: ConnectionListenerRegistrar by inject()
    private val profileUseCase: ServerTimeOffsetFetcher by inject()

    // LiveData for UI
    private val contestResponseState = o<UIResultState<ContestResponseModel>>()
    /**
     * This is exposed with its backing holder's type, unlike contestQuestionsStateLiveData, which
     * is narrowed to LiveData.
     */
    val contestResponseData = contestResponseState
    private val presenceState = o<UIResultState<PresenceProfilesModel>>()
    private val presenceData: LiveData<UIResultState<PresenceProfilesModel>> = presenceState
    private val questionsState = o<UIResultState<List<ContestQuestionItem>>>()
    val contestQuestionsStateLiveData: LiveData<UIResultState<List<ContestQuestionItem>>> =
        questionsState
    private val errorEvent = o<Pair<String, String>>()

    // Indexes of the options temporarily selected by the user, per question key.
    private var qSelectedIndexes: MutableMap<String, MutableList<Int>> = mutableMapOf()

    private val answerCountdown = o<Long>()
    private val quickstartRegenerate = o<Long>()
    private val rankDecisionAvaliable = o<Long>()

    fun isOptionSelected(questionKey: String, index: Int): Boolean {
        // This reads the saved selections in persSession, not the temporary map. Calling it before
        // persSession is assigned throws, since the property is lateinit.
        return if (persSession.qSelectedIndexes[questionKey].isNullOrEmpty()) false
        else persSession.qSelectedIndexes[questionKey]!!.contains(index)
    }

    // Add the selected option index to the temporary list; true once two indexes are selected.
    fun selectTemporaryIndex(questionKey: String, index: Int): Boolean {
        getLogger().trackStatefulEvent(
            "contest",
            Bundle().apply {
                putString("data", "questionKey: $questionKey, index: $index")
                putString("caller", "saveTemporarySelectedIndexes")
            },
            ResultState.Empty
        )
        // Duplicates are appended, not filtered, so selecting index 3 twice counts as two
        // selections.
        if (qSelectedIndexes[questionKey].isNullOrEmpty()) qSelectedIndexes.put(
            questionKey,
            mutableListOf(index)
        )
        else qSelectedIndexes[questionKey]?.add(index)
        // This is true only at exactly two entries. A third selection on the same key returns
        // false.
        return qSelectedIndexes[questionKey]?.size == 2
    }

    // Temporary : Temporary selections of the user
    fun getTemporaryIndexes(questionKey: String): List<Int> {
        // This returns the live list held in the map, so later selections on that key show through
        // it until resetSelections replaces the map.
        return qSelectedIndexes[questionKey] ?: emptyList()
    }

    // Saved : Selections stored in the persistent session
    fun getSavedIndexes(questionKey: String): List<Int> {
        return persSession.qSelectedIndexes[questionKey] ?: emptyList()
    }

    // Retrieve and organize data for each stage
    fun getStageProfiles(): List<StageProfileModel> {
        val result = mutableListOf<StageProfileModel>()
        // Without both stages and winner rows, this logs a Failed event and returns an empty list,
        // so not even the EMPTY placeholders are produced.
        if (nonPersSession.stages.isEmpty() || nonPersSession.rows.isEmpty()) {
            getLogger().trackStatefulEvent(
                "contest",
                Bundle().apply {
                    putString(
                        "data",
                        "contestStages: ${nonPersSession.stages}, winnerList:${nonPersSession.rows}"
                    )
                    putString("caller", "getStageProfiles")
                },
                ResultState.Failed
            )
            return emptyList()
        }

        // The max starts at 0, so stage numbers of 0 or below never raise it.
        var maxStage = 0
        for (item in nonPersSession.stages) {
            if (item.stage > maxStage) maxStage = item.stage
        }

        nonPersSession.rows.forEachIndexed { listIndex, winnerNames ->
            // Calculate the stage number corresponding to the current index
            val stageNumberToFind = maxStage - listIndex
            val currentStage = nonPersSession.stages.find { it.stage == stageNumberToFind }

            // A row whose computed stage number has no match in stages is dropped without logging.
            // This includes rows whose index is past maxStage.
            if (winnerNames.isEmpty() || currentStage == null) {
                // If there are no winners or a matching stage is not found, skip to the next iteration
                return@forEachIndexed
            }

            when (listIndex) {
                0 -> {
                    winnerNames.forEach { name ->
                        result.add(
                            StageProfileModel(
                                name,
                                getAvatarPath(name),
                                currentStage.award.toString(),
                                currentStage.currency,
                                StageType.ONE.stageName
                            )
                        )
                        // These are overwritten once per name with the same award and currency.
                        // They are set only when row 0 has names and its stage is found.
                        nonPersSession.lastSequence = currentStage.award.toString()
                        nonPersSession.reconnectState = currentStage.currency
                    }
                }

                1 -> {
                    winnerNames.forEachIndexed { nameIndex, name ->
                        if (winnerNames.size == 1) {
                            result.add(
                                StageProfileModel(
                                    name,
                                    getAvatarPath(name),
                                    currentStage.award.toString(),
                                    currentStage.currency,
                                    StageType.TWO.stageName
                                )
                            )
                        } else if (nameIndex == 0) {
                            result.add(
                                StageProfileModel(
                                    name, getAvatarPath(name), currentStage.award.toString(),
                                    currentStage.currency, StageType.TWO_TOP.stageName
                                )
                            )
                        } else if (nameIndex == winnerNames.size - 1) {
                            result.add(
                                StageProfileModel(
                                    name, getAvatarPath(name), currentStage.award.toString(),
                                    currentStage.currency, StageType.TWO_BOTTOM.stageName
                                )
                            )
                        } else {
                            result.add(
                                StageProfileModel(
                                    name,
                                    getAvatarPath(name),
                                    currentStage.award.toString(),
                                    currentStage.currency,
                                    StageType.TWO_MIDDLE.stageName
                                )
                            )
                        }
                    }
                }

                else -> {
                    // Every row from index 2 onward uses the THREE types, whatever its stage
                    // number.
                    winnerNames.forEachIndexed { nameIndex, name ->
                        if (winnerNames.size == 1) {
                            result.add(
                                StageProfileModel(
                                    name,
                                    getAvatarPath(name),
                                    currentStage.award.toString(),
                                    currentStage.currency,
                                    StageType.THREE.stageName
                                )
                            )
                        } else if (nameIndex == 0) {
                            result.add(
                                StageProfileModel(
                                    name, getAvatarPath(name), currentStage.award.toString(),
                                    currentStage.currency, StageType.THREE_TOP.stageName
                                )
                            )
                        } else if (nameIndex == winnerNames.size - 1) {
                            result.add(
                                StageProfileModel(
                                    name, getAvatarPath(name), currentStage.award.toString(),
                                    currentStage.currency, StageType.THREE_BOTTOM.stageName
                                )
                            )
                        } else {
                            result.add(
                                StageProfileModel(
                                    name, getAvatarPath(name), currentStage.award.toString(),
                                    currentStage.currency, StageType.THREE_MIDDLE.stageName
                                )
                            )
                        }
                    }
                }
            }
            // Each group that gets this far is followed by one EMPTY-type entry with blank fields.
            if (winnerNames.isNotEmpty()) {
                result.add(
                    StageProfileModel(
                        "", "", "", "", StageType.EMPTY.stageName
                    )
                )
            }
        }
        return result
    }

    private fun getAvatarPath(contender: String): String {
        // The name is appended as given, so "ana" becomes "<largePrefix>/ana". User paths use
        // smallPrefix instead.
        return "${nonPersSession.largePrefix}/$contender"
    }

    fun getUserPath(username: String): String {
        return "${nonPersSession.smallPrefix}/$username"
    }

    // Reset question state
    private fun resetSelections() {
        // A new map is assigned rather than clearing the old one, so lists handed out earlier keep
        // their old contents. contestConnected, pendingUpdate, lastTimestamp and completed are not
        // reset here.
        qSelectedIndexes = mutableMapOf()
        historyCompleted = false
        profileChannelSubscribed = false
        initialTokenDone = false
        lastStageMessages = false
        mostFrequentEventChosen = false
    }

    // Clear the job and all subscriptions
    override fun cancelJob() {
        // The base job is cancelled first, and the realtime connection is closed whatever state
        // the contest response is in.
        super.cancelJob()
        realtimeConnection.closeConnection()
        // Channel teardown runs only when a() on the response holder yields a Success. Otherwise
        // only the close above and the disposable step below run.
        if (contestResponseState.a() is UIResultState.Success<*>) {
            unsubscribeFromChatChannel()
            unsubscribeFromContestChannel()
            unsubscribeFromStatsChannel()
            unsubscribeFromPrivateChannel()
            // The connection is set to null before unsubscribeMessages runs. Keep this order when
            // changing the teardown.
            realtimeConnection.connection = null
            unsubscribeMessages()
        }
        // Reading the Lazy here resolves the injected instance even if nothing was ever added to
        // it.
        if (!getDisposables().b()) getDisposables().a()
    }
}
