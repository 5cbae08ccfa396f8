package com.evnetia.oynakazan.presentation.ui.contest

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.evnetia.oynakazan.domain.OKLoggerAbstraction
import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ContestResponseModel
import com.evnetia.oynakazan.domain.realtime.RealTimeConnection
import com.evnetia.oynakazan.domain.realtime.RealTimePublisher
import com.evnetia.oynakazan.domain.realtime.RealTimeSubscriber
import com.evnetia.oynakazan.domain.contest.ContestSessionStore
import com.evnetia.oynakazan.domain.contest.ContestState
import com.evnetia.oynakazan.domain.session.LocalSession
import com.evnetia.oynakazan.domain.use_case.ably.FetchServerTimeOffsetAbly
import com.evnetia.oynakazan.domain.home.AvatarPrefixesLoader
import com.evnetia.oynakazan.domain.contest2.ContestIdProvider
import com.evnetia.oynakazan.domain.use_case.contest.FetchPresentUsersUseCase
import com.evnetia.oynakazan.domain.contest2.FetchPresetsUseCase
import com.evnetia.oynakazan.domain.contest2.JoinContestUseCase
import com.evnetia.oynakazan.domain.contest2.MessageDeserializer
import com.evnetia.oynakazan.domain.contest2.QuestionDecryptor
import com.evnetia.oynakazan.domain.use_case.contest.real_time_channel.GetChannelHistory
import com.evnetia.oynakazan.domain.use_case.contest.real_time_channel.SetChannelPresence
import com.evnetia.oynakazan.domain.use_case.contest.real_time_channel.SubscribeToChannel
import com.evnetia.oynakazan.domain.use_case.contest.real_time_channel.UnsubscribeFromChannel
import com.evnetia.oynakazan.domain.use_case.contest.real_time_competition.ChoiceEliminationRequest
import com.evnetia.oynakazan.domain.use_case.contest.real_time_competition.ExtraHealthRequest
import com.evnetia.oynakazan.domain.use_case.contest.real_time_competition.SendChoice
import com.evnetia.oynakazan.domain.use_case.contest.real_time_message.SendMessage
import com.evnetia.oynakazan.domain.use_case.contest.socket.ConnectToSocket
import com.evnetia.oynakazan.domain.use_case.contest.socket.DisconnectFromSocket
import com.evnetia.oynakazan.domain.use_case.contest.socket.DisconnectListenerFromSocket
import com.evnetia.oynakazan.domain.use_case.contest.socket.ReconnectToSocket
import com.evnetia.oynakazan.domain.profile.ProfileFallbackUseCase
import com.evnetia.oynakazan.domain.time.ServerTimeFetcher
import com.evnetia.oynakazan.presentation.base.ScopedController
import com.evnetia.oynakazan.presentation.model.PresenceProfilesModel
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.model.UIResultStateMapper
import com.evnetia.oynakazan.presentation.util.ErrorTranslator
import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.types.Message
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlin.Pair
import org.koin.core.parameter.parametersOf
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ContestViewModel(
    private val _joinToContest: JoinContestUseCase,
    private val _getPresentUsers: FetchPresentUsersUseCase,
    private val _fetchPreSet: FetchPresetsUseCase,
    private val _requestLastContestId: ContestIdProvider,
    private val _uiResultStateMapper: UIResultStateMapper,
    private val _deserializeModel: MessageDeserializer,
    private val _decryptQuestionModel: QuestionDecryptor,
    private val _requestMyProfileLocalImmediate: ProfileFallbackUseCase,
    private val _requestAvatarPrefixes: AvatarPrefixesLoader,
    private val _fetchServerTime: ServerTimeFetcher,
    private val _gson: Gson) : ScopedController(), ErrorTranslator, CoroutineScope, KoinComponent {

    /**
     * Both sessions must be assigned from outside before first read, because nothing in this class
     * sets them.
     */
    lateinit var persSession: ContestSessionStore
    lateinit var nonPersSession: ContestState

    /**
     * The prefs are looked up by the named qualifier, and only on first access, not at
     * construction.
     */
    private val contestInfosSharedPref: SharedPreferences by inject("contest_info_prefs")

    val localSession = LocalSession()
    private val logger: OKLoggerAbstraction by inject()

    /**
     * The container is created lazily, so it exists only once something adds to or clears it.
     */
    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    private lateinit var _ablyRealtime: AblyRealtime

    // Realtime endpoints; the socket and channel use cases below are resolved with them on first use
    private lateinit var _realTimeConnection: RealTimeConnection
    private lateinit var _realTimeSubscriber: RealTimeSubscriber
    private lateinit var _realTimePublisher: RealTimePublisher

    /**
     * Koin runs each parameters block only on the first access of that property, so
     * _realTimeConnection must be assigned before any of these use cases is first read, or the
     * lateinit access throws. After that the resolved instance keeps the endpoint it was built
     * with, and reassigning the field later does not reach it.
     */
    private val _connectToSocket: ConnectToSocket by inject { parametersOf(_realTimeConnection) }
    private val _fetchServerTimeOffsetAbly: FetchServerTimeOffsetAbly by inject { parametersOf(_realTimeConnection, logger) }
    private val _reconnectToSocket: ReconnectToSocket by inject { parametersOf(_realTimeConnection) }
    private val _disconnectFromSocket: DisconnectFromSocket by inject { parametersOf(_realTimeConnection) }
    private val _disconnectListenerFromSocket: DisconnectListenerFromSocket by inject { parametersOf(_realTimeConnection) }

    /**
     * The same first-access rule applies to _realTimeSubscriber and _realTimePublisher. Each must
     * be set before the first use case built from it is touched.
     */
    private val _subscribeToChannel: SubscribeToChannel by inject { parametersOf(_realTimeSubscriber) }
    private val _setChannelPresence: SetChannelPresence by inject { parametersOf(_realTimeSubscriber) }
    private val _getChannelHistory: GetChannelHistory by inject { parametersOf(_realTimeSubscriber) }
    private val _unsubscribeFromChannel: UnsubscribeFromChannel by inject { parametersOf(_realTimeSubscriber) }
    private val _sendMessage: SendMessage by inject { parametersOf(_realTimePublisher) }
    private val _chooseOption: SendChoice by inject { parametersOf(_realTimePublisher) }
    private val _extraHealthRequest: ExtraHealthRequest by inject { parametersOf(_realTimePublisher) }
    private val _choiceEliminationRequest: ChoiceEliminationRequest by inject { parametersOf(_realTimePublisher) }

    private var isContestJoinedFlag = false
    /**
     * Both channels are lateinit, so anything sending through them before they are assigned
     * throws.
     */
    lateinit var messageChannel: SendChannel<Pair<Message, Boolean>>
    lateinit var chatSendChannel: SendChannel<Message>

    private var isChatReady = false
    private var isPresenceSubscribed = false
    private var isHistoryLoaded = false
    private var isListenerAttached = false
    /**
     * Each channel name maps to a list of ints. The map starts empty, so a lookup for an unknown
     * name returns null.
     */
    private var channelSubscriptions: MutableMap<String, List<Int>> = mutableMapOf()
    private var claimsLoaded = false
    private var serverTimeOffset: Long = 0L
    private var serverTimeSynced = false
    private var choiceCountProtected = false

    private val contestResponseState = MutableLiveData<UIResultState<ContestResponseModel>>()
    /**
     * This read-only view is the same LiveData instance as contestResponseState, so values posted
     * to the mutable field reach its observers. Callers cannot write through it.
     */
    val contestResponseData: LiveData<UIResultState<ContestResponseModel>> = contestResponseState
    val contestErrorState = MutableLiveData<String>()

    private val presenceState = MutableLiveData<UIResultState<PresenceProfilesModel>>()
    val presenceData: LiveData<UIResultState<PresenceProfilesModel>> = presenceState

    private val questionsState = MutableLiveData<UIResultState<List<ContestQuestionItem>>>()
    val contestQuestionsStateLiveData: LiveData<UIResultState<List<ContestQuestionItem>>> = questionsState

    val errorEvent = MutableLiveData<Pair<String, String>>()
    val answerCountdown = MutableLiveData<Long>()
    val extraLifeCount = MutableLiveData<Long>()
    val choiceEliminationCount = MutableLiveData<Long>()

    /**
     * Observers read 0 instead of null until the first real update arrives. LiveData.setValue must
     * run on the main thread, so this class must be constructed there.
     */
    init {
        answerCountdown.value = 0L
        extraLifeCount.value = 0L
        choiceEliminationCount.value = 0L
    }

}
