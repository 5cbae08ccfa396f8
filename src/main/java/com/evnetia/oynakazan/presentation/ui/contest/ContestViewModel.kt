/*
 * Drives the client side of a live quiz contest over an Ably realtime connection. joinContest
 * fetches the contest and builds an in-memory ContestState and a ContestSessionStore backed by
 * SharedPreferences. It then creates the Ably client plus the connection, subscriber and publisher
 * wrappers from which the lazily injected managers are built, and the subscribe methods attach the
 * chat, contest, stats and private channels. updateState takes one contest channel message,
 * flagged as live or replayed history, and dispatches it by event name to handlers. Those handlers
 * update and persist the player state and return a ContestUITriggerModel telling the screen what
 * to show or close. Time windows are judged against the server clock through serverTimeOffset,
 * wildcard counts, presets and stream URLs reach the UI through LiveData, and cancelJob closes the
 * connection and tears down channels and Rx subscriptions.
 */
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
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evnetia.oynakazan.data.realtime.ChannelPublisher
import com.evnetia.oynakazan.data.realtime.ChannelSubscriber
import com.evnetia.oynakazan.data.realtime.ConnectionManager
import com.evnetia.oynakazan.data.serializeMessage
import com.evnetia.oynakazan.domain.ResultState.Empty
import com.evnetia.oynakazan.domain.ResultState.Failed
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.contest.RealtimeConnection
import com.evnetia.oynakazan.domain.contest2.ContestIdProvider
import com.evnetia.oynakazan.domain.contest2.FetchPresetsUseCase
import com.evnetia.oynakazan.domain.contest2.JoinContestUseCase
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.PresentUsersUseCase
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.domain.home.AvatarPrefixesLoader
import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.domain.time.ServerTimeOffsetFetcher
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionCloser
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionListenerRegistrar
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionOpener
import com.evnetia.oynakazan.domain.realtime.connection.ConnectionStateObserver
import com.evnetia.oynakazan.domain.realtime.subscribe.MessageChannelSubscriber
import com.evnetia.oynakazan.domain.repository.EventPublisher
import com.evnetia.oynakazan.domain.repository.RealtimeClient
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationRequestModel
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationResponseModel
import com.evnetia.oynakazan.domain.model.contest.CloseContestScreenModel
import com.evnetia.oynakazan.domain.model.contest.CloseWCardPurchaseModel
import com.evnetia.oynakazan.domain.model.contest.CloseWinnerListModel
import com.evnetia.oynakazan.domain.model.contest.DecryptedQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ExtraHealthRequestModel
import com.evnetia.oynakazan.domain.model.contest.FetchPresetModel
import com.evnetia.oynakazan.domain.model.contest.ShowCorrectAnswerModel
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ShowWCardPurchaseModel
import com.evnetia.oynakazan.domain.model.contest.ShowWinnerListModel
import com.evnetia.oynakazan.domain.model.contest.SwitchStreamModel
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.PresenceProfilesModel
import com.evnetia.oynakazan.presentation.model.StageProfileModel
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.model.toViewModel
import com.evnetia.oynakazan.presentation.ui.contest.winners.StageType
import com.evnetia.oynakazan.presentation.util.ErrorMapper
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.Message
import io.ably.lib.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlin.math.abs
import org.koin.core.component.get
import org.koin.core.qualifier.named

/**
 * Constructor collaborators cover the REST side (join, presence, presets), message decoding and
 * question decryption, while realtime managers, preferences, the session store and the logger come
 * from Koin through KoinComponent. Coroutines are launched with job in their context and Rx
 * subscriptions are added to compositeDisposable. Most public methods read persSession or
 * nonPersSession, which are lateinit and assigned only by a successful joinContest, so calling
 * them earlier throws UninitializedPropertyAccessException.
 */
class ContestViewModel(
    private val joinContestUseCase: JoinContestUseCase,
    private val presentUsersUseCase: PresentUsersUseCase,
    private val fetchPresetsUseCase: FetchPresetsUseCase,
    private val contestIdProvider: ContestIdProvider,
    private val uiResultStateMapper: UIResultStateMapper,
    private val messageDeserializer: MessageDeserializer,
    private val questionDecryptor: QuestionDecryptor,
    private val profileFallbackUseCase: ProfileFallbackUseCase,
    private val avatarPrefixesLoader: AvatarPrefixesLoader,
    private val timeFetcher: ServerTimeFetcher,
    private val gson: Gson) : ScopedController(), ErrorMapper, CoroutineScope, KoinComponent, LifecycleObserver {

    /**
     * Managers to interact with Ably realtime mobile messaging service in different ways
     */
    private val choicePublisher: ChoicePublisher by inject { parametersOf(_realTimePublisher) }

    /**
     * Koin's inject is lazy: the object is resolved on first access, and only then does the
     * parametersOf lambda read _realTimePublisher. Touching this or its sibling publishers before
     * joinContest has assigned that lateinit field throws UninitializedPropertyAccessException,
     * and once resolved the instance keeps the publisher it was built with.
     */
    private val extraHealthPublisher: ExtraHealthPublisher by inject { parametersOf(_realTimePublisher) }

    /**
     * Used only by eliminateChoice, which publishes on contestPub; the matching count change
     * happens later in onEliminateChoiceUsed, not when the request is sent.
     */
    private val choiceEliminationPublisher: ChoiceEliminationPublisher by inject { parametersOf(_realTimePublisher) }

    /**
     * Used only by sendMessage, to publish chat text on nonPersSession.chatPub.
     */
    private val messagePublisher: MessagePublisher by inject { parametersOf(_realTimePublisher) }

    /**
     * Built from _realTimeSubscriber like historyChannelSubscriber below. Each unsubscribe method
     * treats its result as success and stores the negation in the matching subscribed flag of
     * ablySessionStore.
     */
    private val channelAttacher: ChannelAttacher by inject { parametersOf(_realTimeSubscriber) }

    /**
     * Used only by loadChannelHistory, which is called from the IO coroutine of the contest
     * channel state listener, so the history fetch stays off the main thread.
     */
    private val historyChannelSubscriber: HistoryChannelSubscriber by inject { parametersOf(_realTimeSubscriber) }
    // end: Managers to interact with Ably realtime mobile messaging service in different ways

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
    private fun contestParametersOf(state: UIResultState<ContestResponseModel>): ParametersDefinition =
        { parametersOf("cps_" + (state as UIResultState.Success<ContestResponseModel>).data.contestId) }

    /**
     * Method used to subscribe to contest channel and perform required tasks just after subscribing to it
     * @param onContestUITrigger receives the UI trigger while the history is not subscribed yet
     * @param onFinished called once the history messages are sent
     */
    private fun createContestChannelStateListener(
        onContestUITrigger: suspend (ContestUITriggerModel) -> Unit,
        onFinished: () -> Unit
    ): ChannelStateListener = ChannelStateListener { stateChange ->
        if (stateChange.current == ChannelState.attached && !stateChange.resumed) {
            // The listener reacts only to a fresh attach: the attached state with resumed false.
            // In Ably a resumed attach means message continuity was kept, so history is not
            // reloaded then. The work runs on the IO dispatcher with job in its context, so
            // cancelling that job stops a replay still in progress.
            launch(Dispatchers.IO + job) {
                // Set before the history request starts; this listener does not clear it again.
                nonPersSession.processingContestHistory = true
                // Wall-clock start, used only for the duration reported in the api_request event
                // below.
                val startTime = System.currentTimeMillis()

                // Event 1 - get history
                val history = loadChannelHistory(nonPersSession.contestSub, persSession.lastMessageTimestamp, true)
                // The Triple from loadChannelHistory is read here as: first the messages, second
                // whether a ContestStart event is among them, third whether the fetch succeeded,
                // which is reported as is_success.
                getLogger().trackEvent("api_request", Bundle().apply {
                    putString("item_name", "ably_history")
                    putLong("duration", System.currentTimeMillis() - startTime)
                    putBoolean("is_success", history.third)
                })
                getLogger().trackStatefulEvent("channel_history", Bundle().apply {
                    putString("caller", "ContestViewModel->subscribeToContestChannel->getContestChannelHistory")
                    putString("message", "h.size: ${history.first.size}, lastMessageTimestamp: ${persSession.lastMessageTimestamp}, startEventExists: ${history.second}")
                    putString("data", history.first.joinToString(";"))
                }, ResultState.Empty)

                // A failed fetch posts CloseContestScreen on the EventBus but does not return: the
                // reset check, the UI trigger and the replay of whatever messages came back still
                // run after it.
                if (!history.third) {
                    EventBus.post(CloseContestScreen)
                }

                // When the history holds a ContestStart, everything stored for an earlier run is
                // stale, so both sessions and the in-memory selections are cleared before the
                // persisted state is turned into a UI trigger and before the messages are
                // replayed.
                if (history.second) {
                    persSession.reset()
                    nonPersSession.reset()
                    resetSelections()
                    getLogger().trackStatefulEvent("state_recovery", Bundle().apply {
                        putString("caller", "subscribeToContestChannel")
                        putString("message", "reset after history.startEventExists == true")
                    }, ResultState.Empty)
                }

                // If the last history event is one of these four, the contest is being rejoined,
                // so isResultShown is set. Names are compared ignoring case.
                if (history.first.isNotEmpty() &&
                    (history.first.last().name.equals(ContestChEventName.ContestStart.name, true) ||
                     history.first.last().name.equals(ContestChEventName.CloseContestScreen.name, true) ||
                     history.first.last().name.equals(ContestChEventName.ShowWinnerList.name, true) ||
                     history.first.last().name.equals(ContestChEventName.CloseWinnerList.name, true))) {
                    // Only the last message decides; for example a history ending in ShowQuestion
                    // leaves isResultShown as it was, even if a ShowWinnerList came earlier in the
                    // list.
                    isResultShown = true
                }

                // Event 2 - SubscribeToHistory
                if (!nonPersSession.uiTriggerDelivered) {
                    // processPersLocalSession reads persSession, so the order matters: if the
                    // reset above ran, the trigger is built from the cleared session.
                    // uiTriggerDelivered lives on nonPersSession, so a later fresh attach with the
                    // same ContestState skips this step.
                    val uiTrigger = processPersLocalSession()
                    // The callback is a suspend function run on the main dispatcher, and this IO
                    // coroutine waits for it to return before marking the trigger delivered and
                    // replaying history.
                    withContext(Dispatchers.Main + job) {
                        onContestUITrigger(uiTrigger)
                    }
                    nonPersSession.uiTriggerDelivered = true
                }

                // Each message is paired with true so its consumer can tell replayed history from
                // live traffic, which arrives through the message listener instead. send suspends
                // while the channel cannot take more, so the messages go in strictly in history
                // order.
                history.first.forEach {
                    contestSendChannel.send(it to true)
                }
                // Called after the last message has been handed to contestSendChannel, which does
                // not mean the consumer has processed it. If the coroutine is cancelled during the
                // replay, onFinished is not called.
                onFinished()
            }
        }
    }
    // end: Method used to subscribe to contest channel and perform required tasks just after subscribing to it

    lateinit var persSession: ContestSessionStore
    /**
     * In-memory state rebuilt on every successful joinContest: profile, avatar prefixes, stages,
     * channel names, stream source, encrypted question values and winner list. persSession is its
     * counterpart backed by SharedPreferences. getStreamProtocol and getStreamUrl are the only
     * members that check isInitialized before reading it.
     */
    lateinit var nonPersSession: ContestState

    /**
     * Written by joinContest under the key cps_<contestId> with the contest time from the
     * metadata; commit = true makes that write synchronous.
     */
    private val contestInfosSharedPref: SharedPreferences by inject(named("contest_info_prefs"))

    /**
     * Holds every Rx subscription made by this controller; once it has been disposed by cancelJob,
     * RxJava disposes any subscription added to it afterwards right away.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Created by createAblyClient on each successful joinContest and wrapped by the three endpoint
     * objects below.
     */
    private lateinit var ablyRealtime: AblyRealtime

    // Realtime endpoints; the socket and channel use cases below are resolved with them on first use
    private lateinit var _realTimeConnection: ConnectionManager
    /**
     * Assigned together with _realTimePublisher in joinContest, right after the client is created;
     * the subscriber-based managers read it when they are first accessed.
     */
    private lateinit var _realTimeSubscriber: RealtimeClient
    private lateinit var _realTimePublisher: EventPublisher

    /**
     * The five connection use cases take _realTimeConnection when they are resolved, so each binds
     * to the ConnectionManager present on its first use; the by inject delegate resolves only
     * once, so a later joinContest that builds a new ConnectionManager does not rebind an already
     * resolved one.
     */
    private val _connectToSocket: ConnectionListenerRegistrar by inject { parametersOf(_realTimeConnection) }
    private val _fetchServerTimeOffsetAbly: ServerTimeOffsetFetcher by inject { parametersOf(_realTimeConnection) }
    private val _reconnectToSocket: ConnectionOpener by inject { parametersOf(_realTimeConnection) }
    private val _disconnectFromSocket: ConnectionCloser by inject { parametersOf(_realTimeConnection) }
    private val _disconnectListenerFromSocket: ConnectionStateObserver by inject { parametersOf(_realTimeConnection) }

    /**
     * Used by the chat, contest, stats and private subscribe methods; its subscribe returns true
     * on success and takes an optional channel state listener as its last argument.
     */
    private val _subscribeToChannel: MessageChannelSubscriber by inject { parametersOf(_realTimeSubscriber) }

    /**
     * Assigned from outside this class. The contest channel state listener sends replayed history
     * into it as (message, true) pairs, so it has to be set before the contest channel attaches.
     */
    lateinit var contestSendChannel: SendChannel<Pair<Message, Boolean>>
    lateinit var chatSendChannel: SendChannel<Message>

    private var claimsLoaded = false
    private var serverTimeSynced = false

    /**
     * Private holder behind a read-only LiveData view; joinContest sets it on the main thread, and
     * cancelJob checks whether its value is a Success before detaching channels.
     */
    private val contestResponseState = MutableLiveData<UIResultState<ContestResponseModel>>()
    val contestResponseData: LiveData<UIResultState<ContestResponseModel>> = contestResponseState
    /**
     * Receives a new URL through postValue from processSwitchStream, so it can be updated from
     * whichever thread handles contest messages.
     */
    val streamUrlState = MutableLiveData<String>()

    private val presenceState = MutableLiveData<UIResultState<PresenceProfilesModel>>()
    val presenceData: LiveData<UIResultState<PresenceProfilesModel>> = presenceState

    /**
     * Fed by processFetchPreset with the preset fetch result after questionsResultMapper copies
     * it; a Success with an empty list is still published but does not update the question values.
     */
    private val questionsState = MutableLiveData<UIResultState<List<ContestQuestionItem>>>()
    val contestQuestionsStateLiveData: LiveData<UIResultState<List<ContestQuestionItem>>> = questionsState

    val errorEvent = MutableLiveData<Pair<String, String>>()
    /**
     * Wildcard counters shown to the player. extraLifeRequest changes extraLifeCount with
     * postValue, while onMultipleChoiceUsed and onEliminateChoiceUsed assign value and so have to
     * run on the main thread.
     */
    val multipleChoiceCount = MutableLiveData<Long>()
    val extraLifeCount = MutableLiveData<Long>()
    val choiceEliminationCount = MutableLiveData<Long>()
    val userCounts = MutableLiveData<Pair<String, String>>()

    /**
     * Starting at 0 means the !! reads of extraLifeCount in extraLifeRequest, processShowQuestion
     * and processShowAnswer find a value unless a caller later stores null.
     */
    init {
        multipleChoiceCount.value = 0L
        extraLifeCount.value = 0L
        choiceEliminationCount.value = 0L
    }

    var isContestChannelReady = false

    var isChatChannelReady = false

    var isNotPlayingNoticeShown = false

    /**
     * Set to true by the contest channel state listener when the last history message is a start,
     * close-screen or winner-list event; nothing in this class sets it back to false.
     */
    var isResultShown = false

    var isEliminatedPopupShown = false

    var isLatePopupShown = false

    /**
     * joinContest sets this to false on each successful response; no member in this class sets it
     * to true.
     */
    var isContestJoined = false

    /**
     * Milliseconds added to System.currentTimeMillis to estimate the server clock. It stays 0
     * until a fetch succeeds, so until then every window check and the latency check in
     * updateState use the device clock as it is.
     */
    private var serverTimeOffset: Long = 0L

    /**
     * Set only when the Ably offset fetch reports success; the fallback fetchServerTime updates
     * the offset without setting this flag.
     */
    var isServerTimeOffsetFetched = false

    private var questionChoiceMap: Map<String, List<Int>> = emptyMap()

    /**
     * On a Success this builds both sessions, restores and possibly resets persisted state, and
     * creates the Ably client with its three endpoint wrappers. All of that runs in doOnNext on
     * the emitting thread, before observeOn, so by the time onNext runs on the main thread the
     * endpoints exist and the connection listener can be registered.
     */
    fun joinContest(createSocketStateChangeListener: () -> ConnectionStateListener) {
        // The contest id comes from contestIdProvider, so repeated calls target whatever contest
        // that provider currently returns.
        joinContestUseCase.joinContest(contestIdProvider.getContestId())
            .map {
                // States other than Success pass through doOnNext untouched and reach
                // contestResponseState as they are, for example Loading before the response.
                uiResultStateMapper.mapFromResponseState(it)
            }.doOnNext {
                if (it is UIResultState.Success) {
                    getLogger().trackStatefulEvent(
                        "contest", bundleOf(
                            "caller" to "joinContest",
                            "message" to "api success"
                        ), ResultState.Empty
                    )
                    // Stored before the sessions are built; the key uses the same cps_ prefix that
                    // contestParametersOf passes to Koin for the contest_pref SharedPreferences.
                    contestInfosSharedPref.edit(commit = true) {
                        putLong("cps_${it.data.contestId}", it.data.contestMetaData.time)
                    }

                    isContestJoined = false
                    // blockingGet blocks the thread emitting this result until the profile, or its
                    // fallback, is available; the new ContestState replaces any earlier one along
                    // with all its in-memory fields.
                    nonPersSession = ContestState(
                        profileFallbackUseCase.fetchProfileOrFallback().blockingGet(),
                        avatarPrefixesLoader.loadAvatarPrefixes()
                    )
                    // Fills the fresh ContestState from the response: metadata, stages, connection
                    // info with the channel names, and the encrypted question items that are later
                    // looked up by question key.
                    nonPersSession.update(
                        it.data.contestMetaData,
                        it.data.stages,
                        it.data.connectionInfo,
                        it.data.qItems
                    )

                    // The SharedPreferences are resolved from Koin under the contest_pref
                    // qualifier with the parameter cps_<contestId> built by contestParametersOf,
                    // whose cast to Success holds because it is only called inside this Success
                    // branch.
                    persSession = ContestSessionStore(
                        get<SharedPreferences>(named("contest_pref"), contestParametersOf(it)),
                        it.data.stages, gson, getLogger()
                    )
                    // Loads what an earlier run of this contest saved, such as last message,
                    // player state and selections, before the staleness check below compares
                    // timestamps.
                    persSession.restoreLocalSession()

                    // Tied to job, so this logging coroutine is cancelled along with the
                    // controller's other work.
                    launch(Dispatchers.Main + job) {
                        // The snapshot is taken when this coroutine runs on the main thread, which
                        // may be after the reset below has already changed the session.
                        val currentState = persSession.getStateAsString()
                        getLogger().trackStatefulEvent(
                            "state_recovery", bundleOf(
                                "data" to currentState,
                                "message" to "currentState after restoreLocalSession"
                            ), ResultState.Empty
                        )
                    }
                    // lastMessageTimestamp is compared with Ably message timestamps in
                    // milliseconds, while the metadata time is multiplied by 1000, so it is read
                    // as seconds. Example: time 1_000 gives 1_000_000, and a stored timestamp of
                    // 999_500 is older than the contest start, so all saved state belongs to an
                    // earlier run and is cleared.
                    if (persSession.lastMessageTimestamp < it.data.contestMetaData.time * 1000) {
                        persSession.reset()
                        nonPersSession.reset()
                        resetSelections()
                        getLogger().trackStatefulEvent(
                            "state_recovery", bundleOf(
                                "caller" to "joinContest",
                                "message" to "resetSession called after 'lastMessageTimestamp < contest.time' check"
                            ), ResultState.Empty
                        )
                    }
                    // A new client is built on every successful response from the token request
                    // JSON in the connection info; it does not connect by itself because
                    // autoConnect is off.
                    ablyRealtime = createAblyClient(
                        it.data.connectionInfo.msgHub.tokenRequest,
                        gson
                    )
                    // The three wrappers have to be assigned before any lazily injected manager is
                    // first read, since each manager captures whichever wrapper is in its field at
                    // that moment.
                    _realTimeConnection = ConnectionManager(ablyRealtime, getLogger())
                    _realTimeSubscriber = ChannelSubscriber(ablyRealtime, getLogger())
                    _realTimePublisher = ChannelPublisher(ablyRealtime, getLogger())
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                if (it is UIResultState.Success) {
                    // Runs on the main thread before the Success is published, so the connection
                    // listener is in place when observers react to the contest data.
                    setNonPersSessionState(createSocketStateChangeListener)
                }
                contestResponseState.value = it
            }, onError = {
                getLogger().trackStatefulEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->joinContest"
                    ), ResultState.Cancelled
                )
                contestResponseState.value =
                    UIResultState.Error(it.translateError())
            })
            .addTo(compositeDisposable)
    }

    /**
     * Needs a successful joinContest first: the Success mapping reads
     * nonPersSession.profile.userName and builds avatar paths through getUserPath. Errors are
     * logged and published as an Error carrying the translated throwable.
     */
    fun fetchPresentUsers() {
        presentUsersUseCase.fetchPresentUsers(contestIdProvider.getContestId())
            .map {
                uiResultStateMapper.mapFromResponseState(it)
            }
            .map {
                // Re-wraps each state with the presence model type; only Success carries data,
                // converted by toViewModel with the current user's name and the small avatar
                // prefix.
                when (it) {
                    is UIResultState.Loading -> UIResultState.Loading<PresenceProfilesModel>()
                    is UIResultState.Empty -> UIResultState.Empty<PresenceProfilesModel>()
                    is UIResultState.Error -> UIResultState.Error<PresenceProfilesModel>(it.throwable)
                    is UIResultState.Success -> UIResultState.Success(
                        it.data.toViewModel(nonPersSession.profile.userName) { username ->
                            getUserPath(username)
                        }
                    )
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                presenceState.value = it
            }, onError = {
                getLogger().trackStatefulEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->getPresentUsers"
                    ), ResultState.Cancelled
                )
                presenceState.value =
                    UIResultState.Error(it.translateError())
            })
            .addTo(compositeDisposable)
    }

    private fun createAblyClient(
        tokenRequest: String,
        gson: Gson
    ): AblyRealtime {
        // The client authenticates through a callback instead of a key; the callback parses the
        // same token request JSON each time the library asks for a token.
        val options = ClientOptions()
        options.authCallback = getTokenCallback(gson, tokenRequest)
        options.logLevel = Log.WARN
        // With autoConnect false nothing opens until the connection is explicitly connected, which
        // lets joinContest register its state listener first.
        options.autoConnect = false
        // How long the client waits before retrying a channel, in milliseconds, so 3 seconds here.
        options.channelRetryTimeout = 3000
        // The realtime service: the JVM system property oynakazan.realtime.address ("host:port", plain, no TLS),
        // else the client's own hosts
        System.getProperty("oynakazan.realtime.address")?.let {
            // The value is split at its first colon: for h:9000, realtimeHost and restHost become
            // h and port becomes 9000. A value with no colon yields the whole string for both
            // parts, so toInt throws NumberFormatException unless it is all digits.
            options.realtimeHost = it.substringBefore(':')
            options.restHost = options.realtimeHost
            options.port = it.substringAfter(':').toInt()
            options.tls = false
        }
        // Construction does not connect, because autoConnect is false above.
        return AblyRealtime(options)
    }

    /**
     * Both getters return an empty string until a successful join has assigned nonPersSession.
     */
    fun getStreamProtocol(): String =
        if (::nonPersSession.isInitialized) nonPersSession.protocol else ""

    fun getStreamUrl(): String =
        if (::nonPersSession.isInitialized) nonPersSession.source else ""

    /**
     * Tries the offset from Ably first; the Pair holds the offset and a success flag. A false flag
     * or an error falls back to fetchServerTime. Neither subscription switches threads, so the
     * callbacks run wherever the Single emits.
     */
    fun fetchServerTimeFromAbly() {
        _fetchServerTimeOffsetAbly.fetchServerTimeOffset()
            .subscribeBy(onSuccess = { offsetSuccess ->
                if (offsetSuccess.second) {
                    isServerTimeOffsetFetched = true
                    serverTimeOffset = offsetSuccess.first
                    getLogger().trackEvent(
                        "server_time_offset", bundleOf(
                            "offset" to offsetSuccess.first
                        )
                    )
                } else {
                    fetchServerTime()
                }
            }, onError = {
                fetchServerTime()
                getLogger().trackStatefulEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->fetchServerTimeFromAbly"
                    ), ResultState.Cancelled
                )
            })
            .addTo(compositeDisposable)
    }

    /**
     * Fallback offset source. On success it overwrites serverTimeOffset; on error the offset keeps
     * its previous value, which is 0 if nothing succeeded before.
     */
    private fun fetchServerTime() {
        timeFetcher.fetchServerTime()
            .subscribeBy(onSuccess = {
                getLogger().trackEvent(
                    "server_time_offset", bundleOf(
                        "offset" to it
                    )
                )
                serverTimeOffset = it
            }, onError = {
                getLogger().trackStatefulEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->fetchServerTime"
                    ), ResultState.Cancelled
                )
            })
            .addTo(compositeDisposable)
    }

    // Replaces the previously registered connection state listener with a freshly created one.
    private fun setNonPersSessionState(createSocketStateChangeListener: () -> ConnectionStateListener) {
        // Removing the old listener first keeps repeated successful joins from leaving several
        // listeners registered; when connection is null the removal is skipped.
        ablySessionStore.connection?.let {
            _disconnectListenerFromSocket.removeConnectionStateListener(it)
        }
        // The new listener is kept in ablySessionStore so the next call can find and remove it.
        ablySessionStore.connection = createSocketStateChangeListener()
        _connectToSocket.registerListener(ablySessionStore.connection)
    }

    /**
     * Both delegate to connection use cases bound to the ConnectionManager present on their first
     * access.
     */
    fun disconnect() {
        _disconnectFromSocket.close()
    }

    fun reconnect() {
        _reconnectToSocket.connect()
    }

    /**
     * Resolved eagerly when the controller is constructed, unlike the by inject fields. It holds
     * the connection listener and the four subscribed flags written by the subscribe and
     * unsubscribe methods.
     */
    val ablySessionStore: RealtimeConnection = get()

    /**
     * Needs nonPersSession for the channel name chatSub; both outcomes are logged, with Cancelled
     * for a failure and Empty for a success.
     */
    fun subscribeToChatChannel(eventName: String, listener: Channel.MessageListener): Boolean {
        // isChatSubscribed records whether the chat subscription succeeded, and this method
        // returns the same value.
        ablySessionStore.isChatSubscribed = _subscribeToChannel.subscribe(nonPersSession.chatSub, eventName, listener, null)
        if (!ablySessionStore.isChatSubscribed) {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToChatChannel")
                putString("data", "channelName:${nonPersSession.chatSub}, eventName:$eventName")
                putString("message", "isChatSubscribed = false")
            }, ResultState.Cancelled)
        } else {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToChatChannel")
                putString("data", "channelName:${nonPersSession.chatSub}, eventName:$eventName")
                putString("message", "isChatSubscribed = true")
            }, ResultState.Empty)
        }
        return ablySessionStore.isChatSubscribed
    }

    // The flag is cleared when the channel call succeeds.
    fun unsubscribeFromChatChannel(): Boolean {
        // A failed call leaves the flag true, so the method returns false and the chat channel
        // still counts as subscribed.
        ablySessionStore.isChatSubscribed = !channelAttacher.unsubscribe(nonPersSession.chatSub)
        return !ablySessionStore.isChatSubscribed
    }

    /**
     * Must run after contestSendChannel has been assigned, because the state listener created here
     * sends replayed history into it once the channel attaches.
     */
    fun subscribeToContestChannel(
        listener: Channel.MessageListener,
        processUiTriggerModel: suspend (ContestUITriggerModel) -> Unit,
        postHistoryDequeue: () -> Unit
    ): Boolean {
        // isContestSubscribed holds the result of the contest channel subscription, and that result
        // is what this method returns. Only this channel passes a channel state listener, so only
        // it receives the processUiTriggerModel and postHistoryDequeue callbacks. The other
        // channels pass null.
        ablySessionStore.isContestSubscribed =
            _subscribeToChannel.subscribe(nonPersSession.contestSub,
                null,
                listener,
                createContestChannelStateListener(
                    processUiTriggerModel,
                    postHistoryDequeue
                )
            )
        // The result only tells whether the subscribe call succeeded; history processing happens
        // later and asynchronously, when the attach reaches the state listener.
        if (!ablySessionStore.isContestSubscribed) {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToContestChannel")
                putString("data", "channelName:${nonPersSession.contestSub}")
                putString("message", "isContestSubscribed = false")
            }, ResultState.Cancelled)
        } else {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToContestChannel")
                putString("data", "channelName:${nonPersSession.contestSub}")
                putString("message", "isContestSubscribed = true")
            }, ResultState.Empty)
        }
        return ablySessionStore.isContestSubscribed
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
        // comes from fetchHistory.
        return historyChannelSubscriber.fetchHistory(
            channelName,
            dataTs,
            ContestChEventName.ContestStart.name,
            claimsReady
        )
    }

    /**
     * Same pattern as the chat channel: true means the unsubscribe succeeded and the flag is now
     * false.
     */
    fun unsubscribeFromContestChannel(): Boolean {
        ablySessionStore.isContestSubscribed = !channelAttacher.unsubscribe(nonPersSession.contestSub)
        return !ablySessionStore.isContestSubscribed
    }

    /**
     * Unlike chat and contest, only a failed subscription is logged here.
     */
    fun subscribeToStatsChannel(eventName: String, listener: Channel.MessageListener): Boolean {
        ablySessionStore.isStatsSubscribed = _subscribeToChannel.subscribe(nonPersSession.statsSub, eventName, listener, null)
        if (!ablySessionStore.isStatsSubscribed) {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToStatsChannel")
                putString("data", "channelName:${nonPersSession.statsSub}, eventName:$eventName")
                putString("message", "isStatsSubscribed = false")
            }, ResultState.Cancelled)
        }
        return ablySessionStore.isStatsSubscribed
    }

    fun unsubscribeFromStatsChannel(): Boolean {
        // As with the other channels, a successful call clears isStatsSubscribed and this method
        // returns true.
        ablySessionStore.isStatsSubscribed = !channelAttacher.unsubscribe(nonPersSession.statsSub)
        return !ablySessionStore.isStatsSubscribed
    }

    fun subscribeToPrivateChannel(eventName: String, listener: Channel.MessageListener): Boolean {
        // A blank privateChannel skips the subscribe call, sets the flag to false and is logged
        // like a failed subscription.
        ablySessionStore.isPrivateSubscribed = if(nonPersSession.privateChannel.isNotBlank())
                _subscribeToChannel.subscribe(nonPersSession.privateChannel, eventName, listener, null)
                    else false
        if (!ablySessionStore.isPrivateSubscribed) {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToPrivateChannel")
                putString("data", "channelName:${nonPersSession.privateChannel}, eventName:$eventName")
                putString("message", "isPrivateSubscribed = false")
            }, ResultState.Cancelled)
        } else {
            getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                putString("caller", "ContestViewModel->subscribeToPrivateChannel")
                putString("data", "channelName:${nonPersSession.privateChannel}, eventName:$eventName")
                putString("message", "isPrivateSubscribed = true")
            }, ResultState.Empty)
        }
        return ablySessionStore.isPrivateSubscribed
    }

    /**
     * Passes nonPersSession.profile.profileId as the channel name to unsubscribe. A blank
     * profileId makes no call, sets the flag to false and returns true.
     */
    fun unsubscribeFromPrivateChannel(): Boolean {
        ablySessionStore.isPrivateSubscribed = if(nonPersSession.profile.profileId.isNotBlank())
            !channelAttacher.unsubscribe(nonPersSession.profile.profileId) else false
        return !ablySessionStore.isPrivateSubscribed
    }

    fun sendMessage(message: String) {
        // The send runs under job, so cancelling that job also cancels an unsent message. A
        // failed send is logged and is not retried.
        launch(Dispatchers.IO + job) {
            // publishMessage runs on the IO dispatcher and returns whether the publish succeeded;
            // the message text goes into the failure log.
            val success =
                messagePublisher.publishMessage(nonPersSession.chatPub, message)
            if (!success) {
                getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                    putString("caller", "ContestViewModel->sendMessage")
                    putString("data", "message: $message")
                    putString("message", "success = false")
                }, ResultState.Cancelled)
            }
        }
    }

    fun chooseOption(choiceIndexes: List<Int>, questionKey: String) {
        // Choices are sent on contestPub. Success is logged under "contest" at Info level, and
        // failure is logged under "web_socket" at Warning level.
        launch(Dispatchers.IO + job) {
            val success = choicePublisher.publishChoice(
                nonPersSession.contestPub,
                choiceIndexes,
                questionKey
            )
            // The selection is saved only after the publish succeeds, so a failed send leaves the
            // saved indexes as they were and isOptionSelected keeps judging by them.
            if (success) {
                // put replaces any earlier selection for this key; toMutableList copies the list,
                // so later changes to the caller's list do not reach the session.
                persSession.qSelectedIndexes.put(questionKey, choiceIndexes.toMutableList())
                persSession.saveState(listOf("qsi"), true)
                getLogger().trackStatefulEvent("contest", Bundle().apply {
                    putString("caller", "ContestViewModel->chooseOption")
                    putString(
                        "data",
                        "questionKey: $questionKey, choiceIndexes: ${
                            choiceIndexes.joinToString(
                                ","
                            )
                        }, channelName:${nonPersSession.contestPub}"
                    )
                    putString("message", "success = true")
                }, ResultState.Empty)
            } else {
                getLogger().trackStatefulEvent("web_socket", Bundle().apply {
                    putString("caller", "ContestViewModel->chooseOption")
                    putString(
                        "data",
                        "questionKey: $questionKey, choiceIndexes: ${
                            choiceIndexes.joinToString(
                                ","
                            )
                        }, channelName:${nonPersSession.contestPub}"
                    )
                    putString("message", "success = false")
                }, ResultState.Failed)
            }
        }
    }

    fun extraLifeRequest(extraHealthRequestModel: ExtraHealthRequestModel) {
        // The use_wildcard event is logged before the publish, whether or not it then succeeds.
        getLogger().trackEvent("use_wildcard", Bundle().apply {
            putString("item_name", "extra_life")
        })
        launch(Dispatchers.IO + job) {
            val success = extraHealthPublisher.publishExtraHealth(
                nonPersSession.contestPub,
                extraHealthRequestModel
            )
            if (success) {
                // On success the player goes back to Playing, the count drops by one, the question
                // is marked in extraLifeUsed and the correct-answer count rises as if the question
                // had been answered.
                persSession.playerContestState = PlayerContestState.Playing
                // postValue applies the new value later on the main thread, so
                // extraLifeCount.value read in the log below may still show the old count. The !!
                // throws if the value is null.
                extraLifeCount.postValue(extraLifeCount.value!! - 1)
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

                getLogger().trackStatefulEvent("contest", Bundle().apply {
                    putString("caller", "ContestViewModel->extraLifeRequest")
                    putString(
                        "data",
                        "questionKey: ${extraHealthRequestModel.questionKey}, channelName:${nonPersSession.contestPub}, post extraLifeCount=${extraLifeCount.value}"
                    )
                    putString("message", "success = true")
                }, ResultState.Empty)
            } else {
                getLogger().trackStatefulEvent("contest", Bundle().apply {
                    putString("caller", "ContestViewModel->extraLifeRequest")
                    putString(
                        "data",
                        "questionKey: ${extraHealthRequestModel.questionKey}, channelName:${nonPersSession.contestPub}, extraLifeCount=${extraLifeCount.value}"
                    )
                    putString("message", "success = falsee")
                }, ResultState.Failed)
            }
        }
    }

    // When set, the next multiple choice use leaves the count unchanged once
    var choiceCountProtected: Boolean = false

    /**
     * Logs the wildcard use, then adjusts multipleChoiceCount unless choiceCountProtected is set.
     * It assigns value directly, so it has to be called on the main thread.
     */
    fun onMultipleChoiceUsed(questionKey: String, used: Boolean) {
        getLogger().trackEvent(
            "use_wildcard",
            Bundle().apply {
                putString("item_name", "double_answer")
            }
        )
        getLogger().trackStatefulEvent(
            "contest",
            Bundle().apply {
                putString("caller", "ContestViewModel->onMultipleChoicesUsed")
                putString(
                    "data",
                    "questionKey: $questionKey, used:$used, mChoiceCountProtected:$choiceCountProtected, pre multipleChoiceCount=${multipleChoiceCount.value}"
                )
            },
            Empty
        )
        // Example: with a count of 2, used true gives 1 and a following used false gives 2 again.
        // With choiceCountProtected true the count stays put and the flag is cleared, so only the
        // next call is skipped. A null count stays null.
        if (!choiceCountProtected)
            multipleChoiceCount.value =
                if (used)
                    multipleChoiceCount.value?.dec()
                else
                    multipleChoiceCount.value?.inc()
        else
            choiceCountProtected = false
        // The usage flag is saved for the question whether or not the count changed.
        persSession.multipleChoiceUsed[questionKey] = used
        persSession.saveState(listOf("mcud"), true)
    }

    /**
     * Only publishes the request; the count and the eliminated choices change when the response
     * reaches onEliminateChoiceUsed. The coroutine context is Dispatchers.IO combined with this
     * scope's coroutineContext.
     */
    fun eliminateChoice(choiceEliminationRequestModel: ChoiceEliminationRequestModel) {
        getLogger().trackEvent(
            "use_wildcard",
            Bundle().apply {
                putString("item_name", "eliminate_choice")
            }
        )
        launch(Dispatchers.IO + coroutineContext)
        {
            if (!choiceEliminationPublisher.publishChoiceElimination(
                    nonPersSession.contestPub,
                    choiceEliminationRequestModel
                )
            ) {
                getLogger().trackStatefulEvent(
                    "contest",
                    Bundle().apply {
                        putString("caller", "ContestViewModel->eliminateChoice")
                        putString(
                            "data",
                            "questionKey: ${choiceEliminationRequestModel.questionKey}, pre choiceEliminationCount=${choiceEliminationCount.value}"
                        )
                        putString("message", "success = false")
                    },
                    Failed
                )
            } else
                getLogger().trackStatefulEvent(
                    "contest",
                    Bundle().apply {
                        putString("caller", "ContestViewModel->eliminateChoice")
                        putString(
                            "data",
                            "questionKey: ${choiceEliminationRequestModel.questionKey}, pre choiceEliminationCount=${choiceEliminationCount.value}"
                        )
                        putString("message", "success = true")
                    },
                    Empty
                )
        }
    }

    /**
     * Applies a confirmed elimination: decrements the count, marks the question and stores the
     * response model with its eliminated indexes. It assigns value, so it has to run on the main
     * thread.
     */
    fun onEliminateChoiceUsed(model: ChoiceEliminationResponseModel) {
        choiceEliminationCount.value = choiceEliminationCount.value?.dec()
        persSession.choiceEliminationUsed[model.questionKey] = true
        persSession.eliminatedChoices[model.questionKey] = model
        persSession.saveState(listOf("ecud", "ecs"), true)
        getLogger().trackStatefulEvent(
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
     * Delegates to messageDeserializer with the expected event name and target class; the handlers
     * below treat a null result as a message that carries nothing to apply.
     */
    fun <T> parseMessage(message: Message, eventName: String, classType: Class<T>): T? {
        return messageDeserializer.deserialize(message, eventName, classType)
    }

    /**
     * processShowQuestion and processPersLocalSession treat a null result as time up.
     */
    fun decryptQuestion(
        questionEncrypted: String,
        showQuestionModel: ShowQuestionModel
    ): DecryptedQuestionModel? {
        return questionDecryptor.decryptQuestion(questionEncrypted, showQuestionModel)
    }

    /**
     * Entry point for one contest channel message; fromHistory is true for replayed messages,
     * matching the true the state listener pairs with each message it sends. It logs the call,
     * checks latency for live messages and picks one handler by event name, each returning the
     * trigger model for the screen.
     */
    fun updateState(
        message: Message,
        fromHistory: Boolean
    ): ContestUITriggerModel {
        getLogger().trackStatefulEvent(
            "contest",
            Bundle().apply {
                putString("caller", "ContestViewModel -> updateState")
                putString(
                    "message",
                    "callTime: ${System.currentTimeMillis()}, serverOffset: $serverTimeOffset"
                )
                putString(
                    "data",
                    "fromHistory: $fromHistory, message: ${message.serializeMessage()}"
                )
            },
            Empty
        )
        // Latency is the estimated server time now minus the message timestamp. Example: callTime
        // 100_000, offset 500 and timestamp 97_000 give 3_500, above the 2_000 limit, so a late
        // event is logged; abs also catches timestamps ahead of the estimate.
        val callTime = System.currentTimeMillis()
        val eventLatency =
            (callTime + serverTimeOffset - message.timestamp)
        // Live events arriving more than two seconds off the server clock are reported as late
        if (abs(eventLatency) > 2_000L && !fromHistory) {
            val logger = getLogger()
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

        // Names are compared ignoring case and tested in this order; the first match picks the
        // handler, and each handler decides for itself whether to persist the message.
        val contestUITriggerModel =
            when {
                // A ContestStart clears all state, whether it is live or replayed.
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
                    getLogger().trackStatefulEvent(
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
                                "fromHistory: $fromHistory, message: ${message.serializeMessage()}, callTime: ${System.currentTimeMillis()}, serverOffset: $serverTimeOffset"
                            )
                        },
                        Failed
                    )
                    // Unknown events yield a model with no question, answer or winner list. It
                    // carries the persisted player state so the screen keeps it, and processPlayerState
                    // is always false here.
                    ContestUITriggerModel(
                        showTest = null,
                        showWinners = null,
                        showWCPurchase = null,
                        closeScreen = null,
                        questionKey = "",
                        playerContestState = persSession.playerContestState,
                        processPlayerState = false
                    )
                }
            }

        return contestUITriggerModel
    }

    // Selected answer indexes per question key
    private var restoredSelections: MutableMap<String, List<Int>> = mutableMapOf()

    /**
     * Turns the persisted last message into a trigger model when rejoining. It copies saved
     * selections into restoredSelections, then branches on lastMessageName: question, answer and
     * winner events are checked again against their time windows, close-screen asks the screen to
     * close, and the other known events are logged and yield a model carrying only the player
     * state.
     */
    private fun processPersLocalSession(): ContestUITriggerModel {
        getLogger().trackStatefulEvent(
            "state_recovery",
            Bundle().apply {
                putString("caller", "ContestViewModel -> processPersLocalSession")
                putString("data", "lastMessageName: ${persSession.lastMessageName}")
            },
            ResultState.Empty
        )

        // Copies every saved entry and overwrites matching keys; entries already in
        // restoredSelections under other keys stay.
        this.persSession.qSelectedIndexes.forEach { (key, value) ->
            this.restoredSelections[key] = value
        }

        // A blank name means nothing is persisted for this contest, for example after a reset, so
        // the final else returns the neutral model.
        return if (persSession.lastMessageName.isNotBlank()) {
            when {
                persSession.lastMessageName.equals(ContestChEventName.ContestStart.name, true) -> {
                    getLogger().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("message", "ContestStart event exists in local persistence!")
                        },
                        ResultState.Cancelled
                    )
                    // The model fields are, in order: showTest, showWinners, showWCPurchase,
                    // closeScreen, questionKey, playerContestState, processPlayerState. This
                    // branch sets the first three to false rather than null.
                    ContestUITriggerModel(
                        false,
                        false,
                        false,
                        null,
                        "",
                        persSession.playerContestState,
                        false
                    )
                }
                // Only closeScreen is true; no time check is made for this event.
                persSession.lastMessageName.equals(ContestChEventName.CloseContestScreen.name, true) ->
                    ContestUITriggerModel(
                        false,
                        false,
                        false,
                        true,
                        "",
                        persSession.playerContestState,
                        false
                    )
                persSession.lastMessageName.equals(ContestChEventName.ShowWCardPurchase.name, true) -> {
                    getLogger().trackStatefulEvent(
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
                        persSession.playerContestState,
                        false
                    )
                }
                persSession.lastMessageName.equals(ContestChEventName.CloseWCardPurchase.name, true) -> {
                    getLogger().trackStatefulEvent(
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
                        persSession.playerContestState,
                        false
                    )
                }
                // The saved ShowQuestion is parsed back with Gson; a parse failure is logged and
                // treated as an invalid question.
                persSession.lastMessageName.equals(ContestChEventName.ShowQuestion.name, true) -> {
                    val showQuestionModel: ShowQuestionModel? = try {
                        gson.fromJson(persSession.lastMessage, ShowQuestionModel::class.java)
                    } catch (e: Exception) {
                        getLogger().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.lastMessage}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    // The question is shown again only if its encrypted text is still known, it
                    // decrypts and its window has not passed. Example: serverTime 50_000, duration
                    // 10, offset 0 and a device clock of 58_000 leave 2_000 ms, so it is shown.
                    val isQuestionValid = if (showQuestionModel != null) {
                        val encryptedQuestion = nonPersSession.questionValues[showQuestionModel.questionKey]
                        if (!encryptedQuestion.isNullOrBlank()) {
                            val decryptedQuestion = decryptQuestion(encryptedQuestion, showQuestionModel)
                            val isTimeUp = if (decryptedQuestion != null) {
                                isQuestionTimeUp(showQuestionModel.getServerTimeOrZero(), decryptedQuestion.duration)
                            } else {
                                true
                            }
                            !isTimeUp
                        } else {
                            getLogger().trackStatefulEvent(
                                "contest",
                                Bundle().apply {
                                    putString("caller", "ContestViewModel -> processPersLocalSession")
                                    putString("data", "lastMessage: ${persSession.lastMessage}")
                                    putString("message", "encryptedQuestion is '${encryptedQuestion}'")
                                },
                                ResultState.Cancelled
                            )
                            false
                        }
                    } else {
                        false
                    }

                    // processPlayerState is true for the question and answer branches, so the
                    // screen gets the persisted player state to apply; the question key is empty
                    // when parsing failed.
                    ContestUITriggerModel(
                        isQuestionValid,
                        null,
                        null,
                        null,
                        showQuestionModel?.questionKey ?: "",
                        persSession.playerContestState,
                        true
                    )
                }
                // Same pattern for a saved answer, using the 3-second window of isAnswerTimeUp
                // instead of the question duration; the showTest slot carries whether the answer
                // may still be shown.
                persSession.lastMessageName.equals(ContestChEventName.ShowCorrectAnswer.name, true) -> {
                    val showCorrectAnswerModel = try {
                        gson.fromJson(persSession.lastMessage, ShowCorrectAnswerModel::class.java)
                    } catch (e: Exception) {
                        getLogger().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.lastMessage}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isAnswerInTime = if (showCorrectAnswerModel != null) {
                        !isAnswerTimeUp(showCorrectAnswerModel.getServerTimeOrZero())
                    } else {
                        false
                    }

                    ContestUITriggerModel(
                        isAnswerInTime,
                        null,
                        null,
                        null,
                        showCorrectAnswerModel?.questionKey ?: "",
                        persSession.playerContestState,
                        true
                    )
                }
                // showWinners is true only while the 5-second window is open and null after it;
                // showTest and showWCPurchase are false.
                persSession.lastMessageName.equals(ContestChEventName.ShowWinnerList.name, true) -> {
                    val showWinnerListModel = try {
                        gson.fromJson(persSession.lastMessage, ShowWinnerListModel::class.java)
                    } catch (e: Exception) {
                        getLogger().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.lastMessage}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isWinnerInTime = if (showWinnerListModel != null) {
                        !isShowWinnersTimeUp(showWinnerListModel.getServerTimeOrZero())
                    } else {
                        false
                    }

                    ContestUITriggerModel(
                        false,
                        if (isWinnerInTime) true else null,
                        false,
                        null,
                        "",
                        persSession.playerContestState,
                        false
                    )
                }
                // Uses the same 5-second check as ShowWinnerList; within it showWinners is false,
                // after it null.
                persSession.lastMessageName.equals(ContestChEventName.CloseWinnerList.name, true) -> {
                    val closeWinnerListModel = try {
                        gson.fromJson(persSession.lastMessage, CloseWinnerListModel::class.java)
                    } catch (e: Exception) {
                        getLogger().trackStatefulEvent(
                            "deserialize",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestViewModel -> processPersLocalSession")
                                putString("data", "lastMessage: ${persSession.lastMessage}")
                            },
                            ResultState.Cancelled
                        )
                        null
                    }
                    val isWinnerInTime = if (closeWinnerListModel != null) {
                        !isShowWinnersTimeUp(closeWinnerListModel.getServerTimeOrZero())
                    } else {
                        false
                    }

                    ContestUITriggerModel(
                        null,
                        if (isWinnerInTime) false else null,
                        null,
                        null,
                        "",
                        persSession.playerContestState,
                        false
                    )
                }
                persSession.lastMessageName.equals(ContestChEventName.SwitchStream.name, true) -> {
                    getLogger().trackStatefulEvent(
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
                        persSession.playerContestState,
                        false
                    )
                }
                persSession.lastMessageName.equals(ContestChEventName.FetchPreset.name, true) -> {
                    getLogger().trackStatefulEvent(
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
                        persSession.playerContestState,
                        false
                    )
                }
                else -> {
                    getLogger().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("message", "Unexpected event type!")
                            putString("caller", "ContestViewModel -> processPersLocalSession")
                            putString("data", "lastMessage: ${persSession.lastMessage}")
                        },
                        ResultState.Failed
                    )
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
        } else {
            // Neutral model: no flag set, an empty key, the persisted player state and
            // processPlayerState false.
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
     * Clears persSession, nonPersSession and the in-memory selections, then returns false for
     * showTest, showWinners and showWCPurchase. The ContestStart message itself is not persisted.
     */
    private fun resetSessions(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        persSession.reset()
        nonPersSession.reset()
        resetSelections()

        return ContestUITriggerModel(
            false,
            false,
            false,
            null,
            "",
            persSession.playerContestState,
            false
        )
    }

    /**
     * The message is persisted only if it parses, but the returned model sets closeScreen to true
     * in either case, live or replayed.
     */
    private fun handleCloseContestScreen(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        parseMessage<CloseContestScreenModel>(
            message,
            ContestChEventName.CloseContestScreen.name,
            CloseContestScreenModel::class.java
        )?.apply {
            persSession.lastMessageTimestamp = message.timestamp
            persSession.lastMessage = gson.toJson(this)
            persSession.lastMessageName = message.name
            persSession.saveState(listOf("lt", "lm", "lmn"), false)
        }

        return ContestUITriggerModel(
            false,
            false,
            false,
            true,
            "",
            persSession.playerContestState,
            false
        )
    }

    /**
     * Called with fromHistory as hasTimestampExpired, so a replayed purchase prompt returns the
     * neutral model. For a live one isExtraDoorAvailable holds the result of isWCPurchaseTimeUp,
     * and showWCPurchase is true only while that window is open. Example: serverTime 10_000,
     * offset 0 and a device clock of 11_500 leave 500 ms, so the flag is true; at 12_000 it
     * becomes null. The message is not persisted.
     */
    private fun handleShowWCardPurchase(
        message: Message,
        hasTimestampExpired: Boolean
    ): ContestUITriggerModel {
        if (hasTimestampExpired) {
            return ContestUITriggerModel(
                null,
                null,
                null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        }

        return parseMessage<ShowWCardPurchaseModel>(
            message,
            ContestChEventName.ShowWCardPurchase.name,
            ShowWCardPurchaseModel::class.java
        )?.let {
            val isExtraDoorAvailable = isWCPurchaseTimeUp(it.getServerTimeOrZero())

            ContestUITriggerModel(
                null,
                null,
                if (!isExtraDoorAvailable) true else null,
                null,
                "",
                persSession.playerContestState,
                false
            )
        } ?: run {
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
     * Only live messages are handled. Within the 2-second window showWCPurchase is false; after
     * it, on a parse failure or for history, it is null.
     */
    private fun processCloseWCardPurchase(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        return if (!fromHistory) {
            val closeWCardPurchaseModel = parseMessage(
                message,
                ContestChEventName.CloseWCardPurchase.name,
                CloseWCardPurchaseModel::class.java
            )
            if (closeWCardPurchaseModel != null) {
                val serverTime = closeWCardPurchaseModel.getServerTimeOrZero()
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
     * Replayed presets are ignored. A live one starts a fetch and returns the neutral model at
     * once; the fetched questions arrive later on the main thread through questionsState and, when
     * non-empty, are merged into the question values of nonPersSession.
     */
    private fun processFetchPreset(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        return if (!fromHistory) {
            val fetchPreset = parseMessage(
                message,
                ContestChEventName.FetchPreset.name,
                FetchPresetModel::class.java,
            )
            if (fetchPreset != null) {
                // A blank or null fetchUrl starts no request and is logged together with the
                // message.
                if (!fetchPreset.fetchUrl.isNullOrBlank()) {
                    fetchPresetsUseCase
                        .fetchPresets(fetchPreset.fetchUrl)
                        .map { uiResultStateMapper.mapFromResponseState(it) }
                        .map(questionsResultMapper)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onNext = {
                                when (it) {
                                    is UIResultState.Success -> {
                                        // Only a non-empty list updates the question values; every
                                        // state, including Loading and an empty Success, is still
                                        // published below.
                                        if (it.data.isNotEmpty()) {
                                            nonPersSession.updateQuestionValues(it.data)

                                            getLogger().trackStatefulEvent(
                                                "contest",
                                                Bundle().apply {
                                                    putString("caller", "ContestViewModel -> processFetchPreset")
                                                    putString("data", it.data.joinToString(","))
                                                    putString("message", "success")
                                                },
                                                ResultState.Empty
                                            )
                                        }
                                    }
                                    else -> {
                                        // no-op
                                    }
                                }

                                questionsState.value = it
                            },
                            onError = {
                                getLogger().trackStatefulEvent(
                                    "view_model",
                                    Bundle().apply {
                                        putString("exception", formatThrowable(it))
                                        putString("caller", "ContestViewModel->processFetchPreset")
                                    },
                                    ResultState.Cancelled
                                )

                                questionsState.value = UIResultState.Error(it.translateError())
                            }
                        )
                        .addTo(compositeDisposable)
                } else {
                    getLogger().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processFetchPreset")
                            putString(
                                "data",
                                "fromHistory: $fromHistory, message: ${message.serializeMessage()}"
                            )
                            putString("message", "fetchUrl is '${fetchPreset.fetchUrl}'")
                        },
                        ResultState.Cancelled
                    )
                }
            }

            // Returned right away for a live preset, before the fetch result is known.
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

    private fun processSwitchStream(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        // Replayed stream switches are ignored; only a live message with a non-blank URL changes
        // the source.
        return if (!fromHistory) {
            val switchStreamModel = parseMessage(
                message,
                ContestChEventName.SwitchStream.name,
                SwitchStreamModel::class.java
            )
            if (switchStreamModel != null) {
                if (!switchStreamModel.streamUrl.isNullOrBlank()) {
                    // source is assigned before the URL is pushed to streamUrlState. A blank
                    // URL leaves both unchanged.
                    nonPersSession.source = switchStreamModel.streamUrl
                    streamUrlState.postValue(switchStreamModel.streamUrl)
                } else {
                    getLogger().trackStatefulEvent(
                        "contest",
                        Bundle().apply {
                            putString("caller", "ContestViewModel -> processSwitchStream")
                            putString(
                                "data",
                                "fromHistory: $fromHistory, message: ${message.serializeMessage()}"
                            )
                            putString("message", "streamUrl is '${switchStreamModel.streamUrl}'")
                        },
                        ResultState.Cancelled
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
     * Handles a question event: if the message decodes and its encrypted text is known and
     * decrypts, the question is recorded in persSession, and once its window has passed the
     * player's state is settled. The trigger's showTest is true only while the window is still
     * open.
     */
    private fun processShowQuestion(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        val showQuestionModel =
            messageDeserializer.deserialize(
                message,
                ContestChEventName.ShowQuestion.name,
                ShowQuestionModel::class.java
            )

        // true unless the question was decrypted and its time check returned false
        val questionTimeUp = if (showQuestionModel != null) {
            val encryptedQuestion = nonPersSession.questionValues[showQuestionModel.questionKey]

            // Encrypted values come from the join response or a later preset fetch; a missing one
            // is logged and counts as time up.
            if (!encryptedQuestion.isNullOrBlank()) {
                val decrypted = decryptQuestion(encryptedQuestion, showQuestionModel)
                if (decrypted != null) {
                    val duration = decrypted.duration
                    val serverTime = showQuestionModel.getServerTimeOrZero()
                    val timeUp = isQuestionTimeUp(serverTime, duration)

                    // Past the window the player can no longer answer, so the outcome depends on
                    // the state and on whether chooseOption saved a choice.
                    if (timeUp) {
                        // Only a Playing player can be moved to Unanswered, Eliminated or
                        // NotPlaying here.
                        if (persSession.playerContestState == PlayerContestState.Playing) {
                            // A saved selection keeps the player in Playing; whether it was right
                            // is judged later in processShowAnswer.
                            if (persSession.qSelectedIndexes.containsKey(showQuestionModel.questionKey)) {
                                persSession.apply {
                                    questionModels[showQuestionModel.questionKey] = showQuestionModel
                                    lastMessageTimestamp = message.timestamp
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
                                // usable and extraLifeCount above zero; failing any of these
                                // falls through to elimination. The !! throws if extraLifeCount
                                // holds null.
                                if (!persSession.wildcardsBlocked && persSession.isExtraLifeUsable() && extraLifeCount.value!! > 0L) {
                                    persSession.apply {
                                        playerContestState = PlayerContestState.Unanswered
                                        questionModels[showQuestionModel.questionKey] = showQuestionModel
                                        lastMessageTimestamp = message.timestamp
                                        lastMessage = gson.toJson(showQuestionModel)
                                        lastMessageName = message.name
                                        lastGameStage = showQuestionModel.stage
                                        currentStage = showQuestionModel.stage
                                        unansweredQuestions.add(showQuestionModel.questionKey)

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
                                    // Example: a replayed question with no correct answers so far
                                    // gives NotPlaying, while any correct answer or a live message
                                    // gives Eliminated.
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
                            // A player who is not Playing only has the question recorded;
                            // currentStage is left unchanged.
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
                        // Window still open: the question is recorded and the state is not
                        // changed, and currentStage moves to this stage only for a Playing player.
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

                    // This value becomes questionTimeUp, so showTest is its negation; a decrypt
                    // failure yields true and nothing is persisted except the flag below.
                    timeUp
                } else {
                    true
                }
            } else {
                getLogger().trackStatefulEvent(
                    "contest",
                    Bundle().apply {
                        putString("caller", "ContestViewModel -> processShowQuestion")
                        putString("data", "message: $message, fromHistory: $fromHistory")
                        putString("message", "encryptedQuestion is '$encryptedQuestion'")
                    },
                    ResultState.Cancelled
                )

                true
            }
        } else {
            true
        }

        // Set for every question event, whatever branch ran above.
        persSession.playerStatePermanent = true
        persSession.saveState(listOf("ipsp"), true)

        // showTest is the negated time-up result; for example a question decrypted with 3_000 ms
        // left yields true, and a missing encrypted value yields false.
        return ContestUITriggerModel(
            !questionTimeUp,
            null,
            null,
            null,
            showQuestionModel?.questionKey ?: "",
            persSession.playerContestState,
            true
        ).also {
            getLogger().trackStatefulEvent(
                "contest",
                Bundle().apply {
                    putString("caller", "ContestViewModel -> processShowQuestion")
                    putString("data", "ContestUITriggerModel: $it")
                },
                ResultState.Empty
            )
        }
    }

    /**************************************************************CHANNEL MESSAGE PARSERS****************************************************/

    private fun processShowAnswer(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        // Settles the player's state when the correct answer is revealed. Eliminated and
        // NotPlaying players only have the answer recorded; an Unanswered player becomes
        // NotPlaying or Eliminated; a Playing player stays Playing when the revealed index is
        // among the saved selections and is otherwise Eliminated, with the extra-life checks
        // deciding whether that can be undone.
        val showAnswerModel = parseMessage(message, ContestChEventName.ShowCorrectAnswer.name, ShowCorrectAnswerModel::class.java)
        var showTest: Boolean? = null
        // Stays true when parsing fails, which makes showTest false and leaves the question key
        // empty.
        var isQuestionTimeUp = true
        var cachedQuestionKey = ""
        // Written to persSession at the end in every case; only the branches that leave an
        // extra-life chance open set it to false.
        var playerStatePermanent = true
        showAnswerModel?.let {
            isQuestionTimeUp = isAnswerTimeUp(showAnswerModel.getServerTimeOrZero())
            cachedQuestionKey = showAnswerModel.questionKey
            if(persSession.playerContestState == PlayerContestState.Eliminated || persSession.playerContestState == PlayerContestState.NotPlaying) {
                persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                // save last message timestamp.
                persSession.lastMessageTimestamp = message.timestamp
                persSession.lastMessage = gson.toJson(showAnswerModel)
                persSession.lastMessageName = message.name
                persSession.saveState(listOf("ams","lt","lm","lmn"), false)
            }else if(persSession.playerContestState == PlayerContestState.Unanswered) {
                // With no correct answers and the message replayed from history the player becomes
                // NotPlaying; otherwise Eliminated.
                persSession.playerContestState = if(persSession.correctAnsweredCount <= 0 && fromHistory) {
                    //if contestant could not answer even the first question, he's a "not involved participator".
                    playerStatePermanent = true
                    PlayerContestState.NotPlaying
                } else {
                    // This false survives only when wildcards are allowed, extra life is usable,
                    // the extra-life count is above 0 and no extra life was used for this question.
                    playerStatePermanent = false
                    PlayerContestState.Eliminated
                }
                persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                // save last message timestamp.
                persSession.lastMessageTimestamp = message.timestamp
                persSession.lastMessage = gson.toJson(showAnswerModel)
                persSession.lastMessageName = message.name
                // For an Unanswered player just made Eliminated, an extra life already used for
                // this question, as extraLifeRequest records it, restores Playing and counts the
                // answer as correct.
                if(!persSession.wildcardsBlocked) {
                    if(persSession.isExtraLifeUsable()) {
                        //only give the last chance if countdown not completed.
                        if(extraLifeCount.value!! > 0 ) {
                            if(persSession.playerContestState == PlayerContestState.Eliminated) {
                                if(persSession.extraLifeUsed[showAnswerModel.questionKey] == true) {
                                    persSession.playerContestState = PlayerContestState.Playing
                                    persSession.correctAnsweredCount++
                                    playerStatePermanent = true
                                }
                            }else{
                                playerStatePermanent = true
                            }
                        }else{
                            playerStatePermanent = true
                        }
                    }else{
                        playerStatePermanent = true
                    }
                }else{
                    playerStatePermanent = true
                }
                persSession.saveState(listOf("ps","ams","lt","cac","lm","lmn"), false)
            }else if(persSession.playerContestState == PlayerContestState.Playing) {
                // The answer counts as correct when the revealed answerIndex is any of the saved
                // indexes, so with a double answer either choice is enough.
                if(isOptionSelected(showAnswerModel.questionKey, showAnswerModel.answerIndex)) {
                    persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                    // save last message timestamp.
                    persSession.lastMessageTimestamp = message.timestamp
                    persSession.lastMessage = gson.toJson(showAnswerModel)
                    persSession.lastMessageName = message.name
                    persSession.correctAnsweredCount++
                    persSession.saveState(listOf("ams","lt","cac","lm","lmn"), false)
                }else{
                    // A wrong or missing choice eliminates first; the checks below may restore
                    // Playing when an extra life was already used for this question.
                    persSession.playerContestState = PlayerContestState.Eliminated
                    persSession.answerModels[showAnswerModel.questionKey] = showAnswerModel
                    // save last message timestamp.
                    persSession.lastMessageTimestamp = message.timestamp
                    persSession.lastMessage = gson.toJson(showAnswerModel)
                    persSession.lastMessageName = message.name
                    if(!persSession.wildcardsBlocked) {
                        if(persSession.isExtraLifeUsable()) {
                            //only give the last chance if countdown not completed.
                            if(extraLifeCount.value!! > 0 ) {
                                if(persSession.extraLifeUsed[showAnswerModel.questionKey] == true) {
                                    persSession.playerContestState = PlayerContestState.Playing
                                    persSession.correctAnsweredCount++
                                }else{
                                    // The only path in this branch that leaves
                                    // playerStatePermanent false.
                                    playerStatePermanent = false
                                }
                            }else{
                                playerStatePermanent = true
                            }
                        }else{
                            playerStatePermanent = true
                        }
                    }else{
                        playerStatePermanent = true
                    }
                    persSession.saveState(listOf("ps","ams","lt","cac","lm","lmn"), false)
                }
            }
        }
        // Example: a Playing player with a wrong answer, wildcards allowed, a usable extra life, a
        // count of 1 and none used yet for this question ends Eliminated with playerStatePermanent
        // false, which leaves room for extraLifeRequest.
        persSession.playerStatePermanent = playerStatePermanent
        persSession.saveState(listOf("ipsp"), true)
        // showTest reports whether the 3-second answer window is still open.
        showTest = !isQuestionTimeUp
        val contestUITriggerModel = ContestUITriggerModel(showTest, null, null, null, cachedQuestionKey, persSession.playerContestState, true)
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> processShowAnswer")
            putString("data", "ContestUITriggerModel: $contestUITriggerModel")
        }, ResultState.Empty)
        return contestUITriggerModel
    }


    /**
     * Stores the finished-contest model, updates winner state for the current user and caches the
     * winners in nonPersSession for getStageProfiles. showTest and showWCPurchase are false;
     * showWinners is true within 5 seconds and null after that or when parsing fails.
     */
    private fun processShowWinnerList(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        val showTest = false
        val showWCPurchase = false
        val showWinnerListModel = parseMessage(message, ContestChEventName.ShowWinnerList.name, ShowWinnerListModel::class.java)
        var showWinners: Boolean? = null
        showWinnerListModel?.let {
            persSession.contestFinishedModel = showWinnerListModel
            // save last message timestamp.
            persSession.lastMessageTimestamp = message.timestamp
            persSession.lastMessage = gson.toJson(showWinnerListModel)
            persSession.lastMessageName = message.name
            persSession.updateWinnerState(showWinnerListModel.winners, nonPersSession.profile.userName)
            // cache winners list into memory
            nonPersSession.winnerList = showWinnerListModel.winners
            persSession.saveState(listOf("cfm","aic","lt","lm","lmn"), false)
            val isShowWinnersTimeUp = isShowWinnersTimeUp(showWinnerListModel.getServerTimeOrZero())
            showWinners = if(!isShowWinnersTimeUp) {
                true
            } else {
                null
            }
        }
        return ContestUITriggerModel(showTest, showWinners, showWCPurchase, null, "", persSession.playerContestState, false)
    }


    /**
     * A parsed message is persisted and gets false for showWinners within 1 second and null after
     * it. When parsing fails isCloseWinnersTimeUp is still null, so the final return passes null.
     */
    private fun processCloseWinnerList(message: Message, fromHistory: Boolean): ContestUITriggerModel {
        var isCloseWinnersTimeUp: Boolean? = null
        val closeWinnerListModel = parseMessage(message, ContestChEventName.CloseWinnerList.name, CloseWinnerListModel::class.java)
        closeWinnerListModel?.let {
            // save last message timestamp.
            persSession.lastMessageTimestamp = message.timestamp
            persSession.lastMessage = gson.toJson(closeWinnerListModel)
            persSession.lastMessageName = message.name
            persSession.saveState(listOf("lt","lm","lmn"), false)
            isCloseWinnersTimeUp = isCloseWinnersTimeUp(closeWinnerListModel.getServerTimeOrZero())
            // Inside let the 1-second result has just been assigned, so the !! cannot meet null
            // here.
            return ContestUITriggerModel(null, if(!isCloseWinnersTimeUp!!) false else null, null, null, "", persSession.playerContestState, false)
        }
        return ContestUITriggerModel(null, isCloseWinnersTimeUp, null, null, "", persSession.playerContestState, false)
    }

    /**
     * Forces a state from outside the message handlers; the state is always marked permanent and,
     * for Unanswered, the question key is also added to the unanswered questions.
     */
    fun updatePlayerContestState(state: PlayerContestState, questionKey: String) {
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> updatePlayerContestState")
            putString("data", "state: ${state.stateName}, questionKey: $questionKey")
        }, ResultState.Empty)
        persSession.playerContestState = state
        persSession.playerStatePermanent = true
        val keysToSave = mutableListOf("ps","ipsp")
        if(state == PlayerContestState.Unanswered) {
            persSession.unansweredQuestions.add(questionKey)
            keysToSave.add("uaq")
        }
        persSession.saveState(keysToSave, true)
    }

    // true once the question duration has passed since serverTime, on the offset-corrected local clock
    private fun isQuestionTimeUp(serverTime: Long, duration: Int): Boolean {
        // Example: serverTime 20_000, duration 15, device clock 30_000 and offset 2_000 give
        // 35_000 - 32_000 = 3_000 ms left, so not yet up; exactly 0 left already counts as up.
        val timeLeft = (serverTime + duration*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val questionTimeUp = timeLeft <= 0
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isQuestionTimeUp")
            putString("message", "isTimeUp: $questionTimeUp")
            putString("data", "serverTime: ${serverTime}, duration: $duration, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, ResultState.Empty)
        return questionTimeUp
    }

    /**
     * Same formula without logging; the result turns negative after the window closes, for example
     * -500 half a second late.
     */
    fun questionTimeLeft(serverTime: Long, duration: Int): Long {
        return (serverTime + duration*1000) - (System.currentTimeMillis() + serverTimeOffset)
    }

    // true once 3 seconds have passed since serverTime
    private fun isAnswerTimeUp(serverTime: Long): Boolean {
        // Example: serverTime 40_000, offset 0 and a device clock of 42_000 leave 1_000 ms, so the
        // answer can still be shown.
        val timeLeft = (serverTime+3*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val answerTimeUp = timeLeft <= 0
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isAnswerTimeUp")
            putString("message", "isTimeUp: $answerTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, ResultState.Empty)
        return answerTimeUp
    }

    fun remainingWinnerTime(serverTime: Long): Long {
        // Spans 4 seconds from serverTime, one second less than the 5 seconds of
        // isShowWinnersTimeUp.
        return (serverTime+4*1000) - (System.currentTimeMillis() + serverTimeOffset)
    }

    // true once 5 seconds have passed since serverTime
    fun isShowWinnersTimeUp(serverTime: Long): Boolean {
        // Public, unlike the other window checks, and also used by processPersLocalSession for
        // both winner-list events.
        val timeLeft = (serverTime+5*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val showWinnersTimeUp = timeLeft <= 0
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isShowWinnersTimeUp")
            putString("message", "isTimeUp: $showWinnersTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, ResultState.Empty)
        return showWinnersTimeUp
    }

    // true once 1 second has passed since serverTime
    private fun isCloseWinnersTimeUp(serverTime: Long): Boolean {
        // Example: serverTime 5_000 and offset 0: at device time 5_999 there is 1 ms left, and at
        // 6_000 the window is up.
        val timeLeft = (serverTime+1*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val closeWinnersTimeUp = timeLeft <= 0
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isCloseWinnersTimeUp")
            putString("message", "isTimeUp: $closeWinnersTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, ResultState.Empty)
        return closeWinnersTimeUp
    }

    // true once 2 seconds have passed since serverTime
    private fun isWCPurchaseTimeUp(serverTime: Long): Boolean {
        // Shared by handleShowWCardPurchase and processCloseWCardPurchase, so both events use the
        // same 2-second window.
        val timeLeft = (serverTime+2*1000) - (System.currentTimeMillis() + serverTimeOffset)
        val wcPurchaseTimeUp = timeLeft <= 0
        getLogger().trackStatefulEvent("contest", Bundle().apply {
            putString("caller", "ContestViewModel -> isWCPurchaseTimeUp")
            putString("message", "isTimeUp: $wcPurchaseTimeUp")
            putString("data", "serverTime: ${serverTime}, localTime: ${System.currentTimeMillis()}, serverTimeOffset: ${serverTimeOffset}")
        }, ResultState.Empty)
        return wcPurchaseTimeUp
    }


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

    /**
     * Resolved lazily on the first getLogger call; every logging call in this class goes through
     * it.
     */
    private val logger: Lazy<AnalyticsTracker> = inject()
    private fun getLogger() = logger.value

    // Indexes of the options temporarily selected by the user, per question key.
    private var qSelectedIndexes: MutableMap<String, MutableList<Int>> = mutableMapOf()

    /**
     * Reads the saved selections in persSession, not the temporary ones; a missing or empty list
     * returns false.
     */
    fun isOptionSelected(questionKey: String, index: Int): Boolean {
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
        // Example: the first call for a key stores [3] and returns false, a second call adding 1
        // returns true, and a third makes the size 3 and returns false. Indexes are not
        // de-duplicated, so picking 3 twice also reaches size 2.
        if (qSelectedIndexes[questionKey].isNullOrEmpty()) qSelectedIndexes.put(
            questionKey,
            mutableListOf(index)
        )
        else qSelectedIndexes[questionKey]?.add(index)
        return qSelectedIndexes[questionKey]?.size == 2
    }

    // Temporary : Temporary selections of the user
    fun getTemporaryIndexes(questionKey: String): List<Int> {
        // Returns the list held in the map itself, so the caller sees later additions for that
        // key.
        return qSelectedIndexes[questionKey] ?: emptyList()
    }

    // Saved : Selections stored in the persistent session
    fun getSavedIndexes(questionKey: String): List<Int> {
        // Returns an empty list when nothing was saved for the key.
        return persSession.qSelectedIndexes[questionKey] ?: emptyList()
    }

    // Retrieve and organize data for each stage
    fun getStageProfiles(): List<StageProfileModel> {
        val result = mutableListOf<StageProfileModel>()
        // Both lists are needed; either being empty is logged as a failure and yields no rows.
        if (nonPersSession.stages.isEmpty() || nonPersSession.winnerList.isEmpty()) {
            getLogger().trackStatefulEvent(
                "contest",
                Bundle().apply {
                    putString(
                        "data",
                        "contestStages: ${nonPersSession.stages}, winnerList:${nonPersSession.winnerList}"
                    )
                    putString("caller", "getStageProfiles")
                },
                ResultState.Failed
            )
            return emptyList()
        }

        // maxStage starts at 0, so stages numbered 0 or below never raise it.
        var maxStage = 0
        for (item in nonPersSession.stages) {
            if (item.stage > maxStage) maxStage = item.stage
        }

        // The winner list is read from the highest stage down. Example with stages 1, 2, 3 and
        // winnerList [[a], [b, c, d], [e]]: index 0 maps to stage 3 and gives a as ONE; index 1
        // maps to stage 2 and gives b TWO_TOP, c TWO_MIDDLE, d TWO_BOTTOM; index 2 maps to stage 1
        // and gives e as THREE, each group followed by an EMPTY row.
        nonPersSession.winnerList.forEachIndexed { listIndex, winnerNames ->
            // Calculate the stage number corresponding to the current index
            val stageNumberToFind = maxStage - listIndex
            val currentStage = nonPersSession.stages.find { it.stage == stageNumberToFind }

            if (winnerNames.isEmpty() || currentStage == null) {
                // If there are no winners or a matching stage is not found, skip to the next iteration
                return@forEachIndexed
            }

            // listIndex 0 is the top stage, 1 the next one, and every later index shares the THREE
            // styles; a group with a single name gets the plain style instead of top, middle or
            // bottom.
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
                        // The award and currency of the top stage are kept on nonPersSession,
                        // written once per name with the same values.
                        nonPersSession.award = currentStage.award.toString()
                        nonPersSession.currency = currentStage.currency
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
            // Always true at this point, because empty groups returned early above.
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

    /**
     * Large prefix for winner rows; getUserPath below uses the small prefix for presence lists.
     */
    private fun getAvatarPath(contender: String): String {
        return "${nonPersSession.largePrefix}/$contender"
    }

    fun getUserPath(username: String): String {
        return "${nonPersSession.smallPrefix}/$username"
    }

    // Reset question state
    private fun resetSelections() {
        qSelectedIndexes = mutableMapOf()
        historyCompleted = false
        profileChannelSubscribed = false
        initialTokenDone = false
        lastStageMessages = false
        mostFrequentEventChosen = false
    }

    // Clear the job and all subscriptions
    override fun cancelJob() {
        // The base cancelJob runs first, then the connection is closed before any channel is
        // detached.
        super.cancelJob()
        // Reading _disconnectFromSocket resolves it now if it was never used, which needs
        // _realTimeConnection to have been assigned by a successful join.
        _disconnectFromSocket.close()
        // Channel teardown runs only when the response holder's value is a Success. Otherwise
        // only the close above and the disposable step below run.
        if (contestResponseState.value is UIResultState.Success<*>) {
            // Each unsubscribe reads nonPersSession and writes its flag in ablySessionStore.
            unsubscribeFromChatChannel()
            unsubscribeFromContestChannel()
            unsubscribeFromStatsChannel()
            unsubscribeFromPrivateChannel()
            // The connection is set to null here; the channel listeners were removed above.
            ablySessionStore.connection = null
        }
        // Reading the lazy property here creates the container even if nothing was ever added to
        // it.
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
    }
}
