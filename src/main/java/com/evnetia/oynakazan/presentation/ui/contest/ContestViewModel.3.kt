package com.evnetia.oynakazan.presentation.ui.contest

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.evnetia.oynakazan.data.realtime.AblyConnection
import com.evnetia.oynakazan.data.realtime.ChannelPublisher
import com.evnetia.oynakazan.data.realtime.ChannelSubscriber
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.contest.ConnectionListenerHolder
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.usecase.contest.GetPresentUsers
import com.evnetia.oynakazan.domain.usecase.contest.JoinToContest
import com.evnetia.oynakazan.domain.usecase.contest.RequestContestStatus
import com.evnetia.oynakazan.domain.usecase.contest.RequestLocalSession
import com.evnetia.oynakazan.domain.usecase.contest.SendContestAction
import com.evnetia.oynakazan.domain.usecase.time.FetchServerTimeUseCase
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.error.ErrorFormatter
import com.evnetia.oynakazan.presentation.model.PresenceProfilesModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.toViewModel
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.rest.Auth
import io.ably.lib.types.ClientOptions
import io.ably.lib.types.Message
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class ContestViewModel(
    private val _joinToContest: JoinToContest,
    private val _getPresentUsers: GetPresentUsers,
    private val _sendContestAction: SendContestAction,
    private val _requestLocalSession: RequestLocalSession,
    private val _requestContestStatus: RequestContestStatus,
    private val fetchServerTimeUseCase: FetchServerTimeUseCase,
    val connectionListenerHolder: ConnectionListenerHolder
) : ScopedController(), ErrorFormatter, CoroutineScope, KoinComponent {

    lateinit var contestSendChannel: SendChannel<Pair<Message, Boolean>>

    var isContestChannelReady = false

    lateinit var chatSendChannel: SendChannel<Message>

    var isChatChannelReady = false

    var isPresenceChannelReady = false

    var isHistoryLoaded = false

    var isQuestionVisible = false

    var isAnswerSent = false

    var isContestJoined = false

    /**
     * Stays 0 until a fetch succeeds, so until then time calculations use the local clock
     * unadjusted.
     */
    private var serverTimeOffset: Long = 0L

    var isListenerAttached = false

    lateinit var persSession: ContestSessionStore

    lateinit var nonPersSession: ContestState

    private var ablyRealtime: AblyRealtime? = null

    private val contestResponseState: MutableLiveData<UIResultState<ContestResponseModel>> = MutableLiveData()
    val contestResponseData: LiveData<UIResultState<ContestResponseModel>> = contestResponseState

    private val contestErrorState = MutableLiveData<String>()

    val choiceEliminationCount: MutableLiveData<Long>
            = MutableLiveData()

    private var questionChoiceMap: Map<String, List<Int>> = emptyMap()

    fun joinContest(createSocketStateChangeListener: () -> ConnectionStateListener) {
        _joinToContest(_requestLocalSession())
            .map {
                uiResultStateMapper.mapFromResponseState(it)
            }.doOnNext {
                if (it is UIResultState.Success) {
                    analyticsTracker.trackEvent(
                        "contest", bundleOf(
                            "caller" to "joinContest",
                            "message" to "api success"
                        ), ResultState.Info
                    )
                    // commit = true writes synchronously, so the per-contest "cps_<contestId>"
                    // entry is on disk before the session objects are built.
                    sharedPrefs.edit(commit = true) {
                        putLong("cps_${it.data.contestId}", it.data.contestMetaData.time)
                    }

                    isContestJoined = false
                    // doOnNext runs before observeOn, so blockingGet blocks the upstream emitting
                    // thread rather than the main thread.
                    nonPersSession = ContestState(
                        _requestMyProfileLocalImmediate().blockingGet(),
                        _requestAvatarPrefixes()
                    )
                    nonPersSession.update(
                        it.data.contestMetaData,
                        it.data.stages,
                        it.data.connectionInfo,
                        it.data.qItems
                    )

                    persSession = ContestSessionStore(
                        get<SharedPreferences>("contest_pref") { parametersOf(it.data.contestId) },
                        it.data.stages, gson, analyticsTracker
                    )
                    // This must run before the timestamp check below, because that check reads the
                    // restored lastMessageTimestamp.
                    persSession.restoreLocalSession()

                    // Tied to parentJob, so this logging coroutine is cancelled along with the
                    // controller's other work.
                    launch(Dispatchers.Main + parentJob) {
                        val currentState = persSession.getStateAsString()
                        analyticsTracker.trackEvent(
                            "state_recovery", bundleOf(
                                "data" to currentState,
                                "message" to "currentState after restoreLocalSession"
                            ), ResultState.Info
                        )
                    }
                    // Contest time is compared in milliseconds after multiplying by 1000 (e.g.
                    // 1,700,000,000 becomes 1,700,000,000,000). A restored session whose last
                    // message is older than the contest start is discarded, and the connection is
                    // reset.
                    if (persSession.lastMessageTimestamp < it.data.contestMetaData.time * 1000) {
                        persSession.reset()
                        nonPersSession.reset()
                        resetConnection()
                        analyticsTracker.trackEvent(
                            "state_recovery", bundleOf(
                                "caller" to "joinContest",
                                "message" to "resetSession called after 'lastMessageTimestamp < contest.time' check"
                            ), ResultState.Info
                        )
                    }
                    // The realtime client is created only after any reset above, so it starts from
                    // the session state that survives the check.
                    ablyRealtime = createAblyClient(
                        it.data.connectionInfo.msgHub.tokenRequest,
                        gson
                    )
                    setRealTimeConnection(AblyConnection(ablyRealtime, analyticsTracker))
                    setRealTimeSubscriber(ChannelSubscriber(ablyRealtime, analyticsTracker))
                    setRealTimePublisher(ChannelPublisher(ablyRealtime, analyticsTracker))
                }
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                if (it is UIResultState.Success) {
                    // This runs on the main thread after the realtime connection, subscriber and
                    // publisher have been set in doOnNext.
                    setNonPersSessionState(createSocketStateChangeListener)
                }
                contestResponseState.value = it
            }, onError = {
                analyticsTracker.trackEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->joinContest"
                    ), ResultState.Cancelled
                )
                contestResponseState.value =
                    UIResultState.Error(formatError(it))
            })
            .addTo(disposables)
    }

    fun getPresentUsers() {
        _getPresentUsers(_requestLocalSession())
            .map {
                uiResultStateMapper.mapFromResponseState(it)
            }
            .map {
                // Each state is rebuilt because the generic type changes to PresenceProfilesModel;
                // Error keeps the original throwable.
                when (it) {
                    is UIResultState.Loading -> UIResultState.Loading<PresenceProfilesModel>()
                    is UIResultState.Empty -> UIResultState.Empty<PresenceProfilesModel>()
                    is UIResultState.Error -> UIResultState.Error<PresenceProfilesModel>(it.throwable)
                    is UIResultState.Success -> UIResultState.Success(
                        it.data.toViewModel(nonPersSession.profile.userName) { username ->
                            getAvatarUrl(username)
                        }
                    )
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                presenceState.value = it
            }, onError = {
                analyticsTracker.trackEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->getPresentUsers"
                    ), ResultState.Cancelled
                )
                presenceState.value =
                    UIResultState.Error(formatError(it))
            })
            .addTo(disposables)
    }

    private fun createAblyClient(
        tokenRequest: String,
        gson: Gson
    ): AblyRealtime {
        val options = ClientOptions()
        // Every auth callback parses the same token request string from the join response; it is
        // never refreshed here.
        options.authCallback = Auth.TokenCallback {
            gson.fromJson(tokenRequest, Auth.TokenRequest::class.java)
        }
        options.logLevel = 5
        // With autoConnect off, the client does not connect until a connect call is made
        // explicitly.
        options.autoConnect = false
        // The channel retry timeout is given in milliseconds, so 3000 is three seconds.
        options.channelRetryTimeout = 3000
        return AblyRealtime(options)
    }

    /**
     * Returns an empty string until joinContest has initialized nonPersSession.
     */
    fun getSessionKey(): String =
        if (::nonPersSession.isInitialized) nonPersSession.protocol else ""

    /**
     * Returns an empty string until joinContest has initialized nonPersSession.
     */
    fun getSessionId(): String =
        if (::nonPersSession.isInitialized) nonPersSession.source else ""

    fun fetchServerTimeFromAbly() {
        fetchServerTimeOffsetUseCase.fetchServerTimeOffset()
            .subscribeBy(onSuccess = { offsetSuccess ->
                if (offsetSuccess.second) {
                    isListenerAttached = true
                    serverTimeOffset = offsetSuccess.first
                    analyticsTracker.trackEvent(
                        "server_time_offset", bundleOf(
                            "offset" to offsetSuccess.first
                        )
                    )
                } else {
                    setServerTimeSynced()
                }
            }, onError = {
                setServerTimeSynced()
                analyticsTracker.trackEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->fetchServerTimeFromAbly"
                    ), ResultState.Cancelled
                )
            })
            .addTo(disposables)
    }

    /**
     * On error the previous offset is kept, which is 0 if no fetch has succeeded yet.
     */
    private fun fetchServerTime() {
        fetchServerTimeUseCase.fetchServerTime()
            .subscribeBy(onSuccess = {
                analyticsTracker.trackEvent(
                    "server_time_offset", bundleOf(
                        "offset" to it
                    )
                )
                serverTimeOffset = it
            }, onError = {
                analyticsTracker.trackEvent(
                    "view_model", bundleOf(
                        "exception" to formatThrowable(it),
                        "caller" to "ContestViewModel->fetchServerTime"
                    ), ResultState.Cancelled
                )
            })
            .addTo(disposables)
    }

    // Replaces the previously registered connection state listener with a freshly created one.
    private fun setNonPersSessionState(createSocketStateChangeListener: () -> ConnectionStateListener) {
        // The old listener is removed before its reference is overwritten; otherwise it would stay
        // registered alongside the new one.
        connectionListenerHolder.listener?.let {
            connectionStateListenerRemover.removeConnectionStateListener(it)
        }
        connectionListenerHolder.listener = createSocketStateChangeListener()
        connectionStateObserver.addConnectionStateListener(connectionListenerHolder.listener)
    }

    fun disconnect() {
        connectionCloser.close()
    }

    private fun detachChannels() {
        channelCloser.close()
    }
}
