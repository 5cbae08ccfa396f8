/*
 * Runs the live contest screen: it joins a contest through the view model, keeps a realtime
 * connection whose state drives an error dialog and a reconnect loop, and plays the video stream
 * with its own retry rules. Once connected, it subscribes to stats, private, chat and contest
 * channels. Chat and contest messages go through coroutine actors that parse them off the main
 * thread and handle them one at a time; contest messages become UI trigger models that open the
 * question card, the winner list or result dialogs, or close the screen. Contest messages that
 * arrive while history is still being processed are queued and drained into the contest actor
 * afterwards. Click handlers, playback and sounds start only after the contest data loads, and
 * lazily built dialogs are dismissed on destroy only if they were ever created.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnLayout
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.data.serializeMessage
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.contest.ChoiceEliminationResponseModel
import com.evnetia.oynakazan.domain.model.contest.GameStatsModel
import com.evnetia.oynakazan.domain.model.contest.MessageChEventName
import com.evnetia.oynakazan.domain.model.contest.PrivateChEventName
import com.evnetia.oynakazan.domain.model.contest.ReceiveMessageModel
import com.evnetia.oynakazan.domain.model.contest.ShowWinnerListModel
import com.evnetia.oynakazan.domain.model.contest.StatsChEventName
import com.evnetia.oynakazan.presentation.OynaKazanApplication
import com.evnetia.oynakazan.presentation.base.SessionActivity
import com.evnetia.oynakazan.presentation.model.ChoiceEliminationUsed
import com.evnetia.oynakazan.presentation.model.CloseContestScreen
import com.evnetia.oynakazan.presentation.model.ContestUITriggerModel
import com.evnetia.oynakazan.presentation.model.RefreshHome
import com.evnetia.oynakazan.presentation.model.TestSound
import com.evnetia.oynakazan.presentation.model.TestSoundIds
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.screenHeight
import com.evnetia.oynakazan.presentation.stream_player.StreamPlayerWrapper
import com.evnetia.oynakazan.presentation.ui.contest.extralife.NoInternetDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.EliminatedDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.ExitConfirmDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.WinDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.LateDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.CompletedDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.UseExtraLifeDialog
import com.evnetia.oynakazan.presentation.ui.contest.extralife.UsingExtraLifeDialog
import com.evnetia.oynakazan.presentation.ui.contest.presentusers.PresentUsersDialog
import com.evnetia.oynakazan.presentation.ui.contest.test.TestFragment
import com.evnetia.oynakazan.presentation.ui.contest.winners.WinnersFragment
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.evnetia.oynakazan.presentation.ui.finishActivity
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.util.formatCount
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ConnectionState
import io.ably.lib.realtime.ConnectionStateListener
import io.ably.lib.types.Message
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.contest_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import java.math.RoundingMode
import java.text.DecimalFormat
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

/**
 * Unqualified launch and actor calls run in the CoroutineScope this activity inherits from
 * SessionActivity. Coroutines started here therefore belong to that scope and not to any single
 * listener or view.
 */
class ContestActivity : SessionActivity() {

    /**
     * Holds the contest sessions, the realtime session store with its subscription flags, and both
     * actor channels this screen creates. Most guards below read or set flags here, so that
     * repeated connect callbacks do not register the same work twice.
     */
    val contestVM: ContestViewModel by inject()

    private val logger: AnalyticsTracker by inject()

    /**
     * The pattern keeps at most one fraction digit, and HALF_EVEN sends exact ties to the even
     * digit: 2.25 becomes "2.2" and 2.75 becomes "2.8". The stats listener passes this format to
     * formatCount for both player and viewer counts.
     */
    private val decimalFormat = DecimalFormat("#.#").apply { roundingMode = RoundingMode.HALF_EVEN }

    /**
     * Each dialog keeps its Lazy object in a separate field next to the delegated property. That
     * lets onDestroy call isInitialized() and dismiss only dialogs that were built, instead of
     * building one just to hide it.
     */
    private val connectionErrorDialogDelegate = lazy { NoInternetDialog(this, logger) }
    private val connectionErrorDialog by connectionErrorDialogDelegate

    /**
     * Confirming the exit calls closeContest, which skips this activity's own onBackPressed
     * override so that the dialog does not open again.
     */
    private val exitConfirmationDialogDelegate = lazy { ExitConfirmDialog(this) { closeContest() } }
    private val exitConfirmationDialog by exitConfirmationDialogDelegate

    private val usingExtraLifeDialogDelegate = lazy { UsingExtraLifeDialog(this) }
    private val usingExtraLifeDialog by usingExtraLifeDialogDelegate

    /**
     * The first callback receives the request model chosen in the dialog. The second callback
     * receives a possibly null model and only records an analytics event with its question key.
     */
    private val useExtraLifeDialogDelegate = lazy {
        UseExtraLifeDialog(this,
            { extraHealthRequestModel ->
                contestVM.extraLifeRequest(extraHealthRequestModel)
                usingExtraLifeDialog.show()
                playTestSound(TestSound.UsingWildcard)
            },
            { model ->
                logger.trackStatefulEvent("ui",
                    Bundle().apply {
                        putString("message", "UseExtraLifeDialog. Do Not Use")
                        // With a null model the string interpolation records "questionKey: null",
                        // so the event is still sent.
                        putString("data", "questionKey: ${model?.questionKey}")
                    },
                    ResultState.Empty
                )
            },
            logger
        )
    }
    val useExtraLifeDialog by useExtraLifeDialogDelegate

    /**
     * The dialog's action callback routes to showWCPurchase with true.
     */
    private val elendinDialogDelegate = lazy { EliminatedDialog(this, logger) { showWCPurchase(true) } }
    private val elendinDialog by elendinDialogDelegate

    private val lateDialogDelegate = lazy { LateDialog(this, logger) }
    private val lateDialog by lateDialogDelegate

    private val tamamladinDialogDelegate = lazy {
        // The share action builds a plain-text ACTION_SEND intent from the personal session. With
        // userCount 12, award "500" and currency "USD", the two format arguments become "12" and
        // "500 USD".
        CompletedDialog(this, logger) {
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.tamamladin_share_content,
                        contestVM.persSession.userCount.toString(),
                        "${contestVM.persSession.award} ${contestVM.persSession.currency}"
                    )
                )
                type = "text/plain"
            }.also { startActivity(it) }
        }
    }
    private val tamamladinDialog by tamamladinDialogDelegate

    private val kazandinDialogDelegate = lazy {
        // Like the completed dialog, but the share text carries only the award and currency, e.g.
        // "500 USD". The values are read when the share button is pressed, not when the dialog is
        // built.
        WinDialog(this, logger) {
            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.kazandin_share_content,
                        "${contestVM.persSession.award} ${contestVM.persSession.currency}"
                    )
                )
                type = "text/plain"
            }.also { startActivity(it) }
        }
    }
    private val kazandinDialog by kazandinDialogDelegate

    /**
     * The chat actor reaches the message list through this adapter's messageAdapter. The adapter
     * is created on first use, which is setupViewPager in onCreate.
     */
    private val contestMessagePagerAdapter by lazy { ChatPagerAdapter(this) }

    // true while the first page of the view pager is selected
    private var chatVisible = true

    /**
     * The stream URL and protocol are read through lambdas, so every prepare or restart picks up
     * the view model's current stream. The event listener also comes from a factory.
     */
    private val streamPlayer = StreamPlayerWrapper(this,
        { contestVM.getStreamUrl() },
        { contestVM.getStreamProtocol() },
        { createPlayerEventListener() })

    /**
     * Replaced contents on each initSoundPool call. Index i holds the SoundPool id loaded for the
     * sound whose idOrder is i.
     */
    private var testSoundIds: TestSoundIds = TestSoundIds()

    /**
     * Timestamp in milliseconds of the last chat message sent. At 0, the first send always passes
     * the 3-second throttle because the current time is far past 3000.
     */
    private var lastMessageTime = 0L

    /**
     * Both stay 0 until onCreate reads them from dimensions. setupPlayerLayout and both player
     * animations size and move the small card from them.
     */
    private var avatarSize = 0
    private var avatarMarginTop = 0

    /**
     * Stays null until the first successful contest load calls initSoundPool. playTestSound uses a
     * safe call, so sounds are silent before then.
     */
    private var soundPool: SoundPool? = null

    /**
     * The latest value passed to showTestView. Animation end and cancel callbacks, and the delayed
     * re-show of the top cards, read it so that a callback from an older show or hide does not
     * undo a newer one.
     */
    private var testViewVisible = false

    /**
     * Handles GameStats events on the stats channel. It turns player and viewer counts into
     * formatted strings and publishes them as one pair, which observeUserCount renders.
     */
    private inner class StatsChannelListener : Channel.MessageListener {
        override fun onMessage(message: Message) {
            launch {
                // Parsing runs on Dispatchers.Default; the result comes back to the launching
                // coroutine before userCounts is touched.
                val model = withContext(Dispatchers.Default) {
                    contestVM.parseMessage(message, StatsChEventName.GameStats.name, GameStatsModel::class.java)
                }
                // A null model, i.e. nothing parsed for the expected event name and type, leaves
                // the current counts unchanged.
                model?.also {
                    contestVM.userCounts.value = Pair(
                            formatCount(it.playerCount, decimalFormat),
                            formatCount(it.viewerCount, decimalFormat)
                    )
                }
            }
        }
    }

    /**
     * Handles ShowEliminatedChoice events on the private channel. The view model updates its state
     * first, then the question key is posted on the EventBus for any subscriber of
     * ChoiceEliminationUsed.
     */
    private inner class PrivateChannelListener : Channel.MessageListener {
        override fun onMessage(message: Message) {
            launch {
                val model = withContext(Dispatchers.Default) {
                    contestVM.parseMessage(message, PrivateChEventName.ShowEliminatedChoice.name, ChoiceEliminationResponseModel::class.java)
                }
                model?.also {
                    contestVM.onEliminateChoiceUsed(it)
                    EventBus.post(ChoiceEliminationUsed(it.questionKey))
                }
            }
        }
    }

    // Parses incoming chat messages off the main thread and appends them to the message list
    private fun createChatMessageConsumer() = actor<Message> {
        // The actor reads its mailbox in order and suspends on each parse. A message is fully
        // parsed and added to the list before the next one is taken, so the chat keeps channel
        // order.
        for (message in channel) {
            val model = withContext(Dispatchers.Default) {
                contestVM.parseMessage(message, MessageChEventName.ReceiveMessage.name, ReceiveMessageModel::class.java)
            }
            model?.also {
                // The avatar path comes from the sender's user name. isMe compares names without
                // case, so "Ali" and "ali" both mark the message as the current user's.
                it.avatar = contestVM.getUserPath(it.userName)
                it.isMe = contestVM.nonPersSession.profile.userName.equals(it.userName, ignoreCase = true)
                contestMessagePagerAdapter.messageAdapter.addMessage(it)
                // Every added message scrolls the list to the newest entry.
                contestMessagePagerAdapter.scrollToLatest(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every synthetic view reference used below needs this layout to be set first.
        setContentView(R.layout.contest_activity)

        // Keeps the screen awake for the whole contest, since no touch may happen while the stream
        // plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The stream player wrapper follows this activity's lifecycle events from now on.
        lifecycle.addObserver(streamPlayer)

        // API 21 and newer use the test_avatar dimension for the small video card; older versions
        // use test_avatar_outer.
        avatarSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resources.getDimensionPixelSize(R.dimen.test_avatar)
        }
        else {
            resources.getDimensionPixelSize(R.dimen.test_avatar_outer)
        }
        avatarMarginTop = resources.getDimensionPixelSize(R.dimen.small_video_card_margin_top)

        // Order matters: setupPlayerLayout reads avatarSize and avatarMarginTop, so the dimensions
        // must be loaded above it.
        setupProgressIndicator()
        setupPlayerLayout()
        setupViewPager()
        image_message.show()
        setupTestLayout()

        // Start with both the question card and the winners fragment hidden. Passing false for
        // playSounds makes the player swap happen without animation.
        showTestView(false, "", false)
        showWinnersView(show = false, fromElimination = false)

        observeUserCount()

        // Wildcard counts come from the launching intent. A missing extra, or a null intent,
        // yields 0L through the default and the elvis operator.
        contestVM.extraLifeCount.value = intent?.getLongExtra("extra_health_count", 0L) ?: 0L
        contestVM.multipleChoiceCount.value = intent?.getLongExtra("multiple_choice_count", 0L) ?: 0L
        contestVM.choiceEliminationCount.value = intent?.getLongExtra("choice_elimination_count", 0L) ?: 0L

        // The wildcard labels show the counts copied from the intent above, and later changes as
        // the view model updates these LiveData values.
        observeWildcardCounts()
        observeContestState()
        // The view model receives a factory reference and builds the connection listener itself,
        // so each listener it creates runs createSocketStateChangeListener.
        contestVM.joinContest(::createSocketStateChangeListener)
    }

    override fun onBackPressed() {
        // The back key never closes the screen directly; only the confirmation dialog's callback
        // does, through closeContest.
        exitConfirmationDialog.dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Tells the home screen to reload, then drops the realtime connection.
        EventBus.post(RefreshHome)
        contestVM.disconnect()

        // Releases the SoundPool so its loaded samples are freed with the activity.
        releaseSoundPool()

        // Each check avoids building a dialog only to dismiss it; the Lazy fields exist for these
        // checks.
        if (connectionErrorDialogDelegate.isInitialized()) {
            connectionErrorDialog.hide()
        }
        if (exitConfirmationDialogDelegate.isInitialized()) {
            exitConfirmationDialog.dialog.dismiss()
        }
        if (usingExtraLifeDialogDelegate.isInitialized()) {
            usingExtraLifeDialog.dismiss()
        }
        if (useExtraLifeDialogDelegate.isInitialized()) {
            useExtraLifeDialog.dismiss()
        }
        if (elendinDialogDelegate.isInitialized()) {
            elendinDialog.hide()
        }
        if (lateDialogDelegate.isInitialized()) {
            lateDialog.hide()
        }
        if (tamamladinDialogDelegate.isInitialized()) {
            tamamladinDialog.hide()
        }
        if (kazandinDialogDelegate.isInitialized()) {
            kazandinDialog.hide()
        }

        // Clears the question card and the winners fragment. Both methods do nothing but log once
        // isFinishing is true.
        showTestView(false, "", false)
        showWinnersView(show = false, fromElimination = false)
    }

    override fun subscribeEvents() {
        super.subscribeEvents()

        EventBus
                .observe(CloseContestScreen::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { }, onNext = { })
                .addTo(disposables!!)
    }

    private fun setupProgressIndicator() {
        // Progress values are shown truncated to whole numbers, e.g. 7.6 is shown as "7".
        circular_progress.setProgressTextAdapter { progress -> progress.toInt().toString() }
        circular_progress.setAnimationEnabled(true)
    }

    private fun setupViewPager() {
        // Swiping starts enabled. The keyboard listener turns it off while the soft keyboard is
        // open.
        view_pager.setSwipeEnabled(true)

        // init height of chat space
        val layoutParams = view_pager.layoutParams as ConstraintLayout.LayoutParams
        // The chat pager takes 23% of the screen height; with a 2000 px screen that is 2000 * 23 /
        // 100 = 460 px, using integer division.
        layoutParams.height = screenHeight * 23 / 100
        layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        view_pager.layoutParams = layoutParams

        view_pager.overScrollMode = View.OVER_SCROLL_NEVER

        // Keeps the pages beside the current one attached, so switching between chat and the other
        // page does not rebuild them.
        view_pager.offscreenPageLimit = 2
        view_pager.adapter = contestMessagePagerAdapter
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Page 0 is the chat. Selecting it subscribes to the chat channel if connected and not
            // yet subscribed; any other page unsubscribes, so chat messages arrive only while the
            // chat is on screen.
            override fun onPageSelected(position: Int) {
                chatVisible = position == 0

                if (chatVisible)
                {
                    if (!contestVM.ablySessionStore.isChatSubscribed && contestVM.ablySessionStore.isConnected) {
                        subscribeToChat()
                    }

                    // The message button pops in from scale 0 with an overshoot over 250 ms.
                    image_message.scaleX = 0f
                    image_message.scaleY = 0f
                    image_message.show()
                    image_message.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setInterpolator(OvershootInterpolator())
                        .setDuration(250L)
                        .start()
                }
                else
                {
                    if (contestVM.ablySessionStore.isChatSubscribed && contestVM.ablySessionStore.isConnected) {
                        subscribeToChat(false)
                    }

                    // The button shrinks linearly to 0 over 250 ms and is hidden at the end. Any
                    // exception from hiding it in the end action is caught and dropped.
                    image_message.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .setInterpolator(LinearInterpolator())
                        .setDuration(250L)
                        .withEndAction {
                            try
                            {
                                image_message.hide()
                            }
                            catch (ex: Exception) {
                            }
                        }
                        .start()
                }
            }
        })
    }

    private fun setupPlayerLayout() {
        // init size of video player
        val videoLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenHeight)
        layout_player.layoutParams = videoLayoutParams
        image_background.layoutParams = videoLayoutParams

        // The small card is a square of avatarSize, centred at the top with avatarMarginTop above
        // it. animatePlayerSmall moves the player view into it while a question is shown.
        val smallVideoLayoutParams = FrameLayout.LayoutParams(avatarSize, avatarSize)
        smallVideoLayoutParams.setMargins(0, avatarMarginTop, 0, 0)
        smallVideoLayoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        layout_player_small.layoutParams = smallVideoLayoutParams

        // The player view must exist before playback starts and before either animate method moves
        // it between containers.
        streamPlayer.createPlayerView()
    }

    private fun setupTestLayout() {
        // test layout height
        val testLayoutParams = layout_test.layoutParams
        // The question card area is 76% of the screen height, e.g. 2000 * 76 / 100 = 1520 px.
        testLayoutParams.height = screenHeight * 76 / 100
        layout_test.layoutParams = testLayoutParams
    }

    /**
     * Called from the Success branch of observeContestState, so none of these controls respond
     * until the contest data has loaded. Calling it again replaces each click listener.
     */
    private fun setupClickListeners() {
        label_buy_wildcard.setOnClickListener {
            showWCPurchase(true)
        }

        image_scroll_down.setOnClickListener {
            // The scroll-down arrow only closes the soft keyboard; the keyboard listener below
            // then swaps the controls back.
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input_message.windowToken, 0)
        }

        // While the keyboard is open, swiping is off and the input row and scroll-down arrow are
        // shown in place of the message button. When it closes, the reverse happens.
        KeyboardVisibilityEvent.setEventListener(this, KeyboardVisibilityEventListener { isOpen ->
            view_pager.setSwipeEnabled(!isOpen)

            if (!isOpen) {
                if (image_scroll_down.visibility == View.VISIBLE) {
                    image_scroll_down.hide()
                }
                if (image_message.visibility != View.VISIBLE) {
                    image_message.show()
                }
                if (layout_message_input.visibility == View.VISIBLE) {
                    layout_message_input.hide()
                }
            }
            else {
                if (image_message.visibility == View.VISIBLE) {
                    image_message.hide()
                }
                if (layout_message_input.visibility != View.VISIBLE) {
                    layout_message_input.show()
                }
                if (image_scroll_down.visibility != View.VISIBLE) {
                    image_scroll_down.show()
                }
            }
        })

        image_message.setOnClickListener {
            // Shows the input row and opens the keyboard once the row has been laid out.
            showMessageInput()
        }

        // A send needs a live connection and text that is not blank after trimming; otherwise the
        // tap does nothing. Messages are limited to one per 3000 ms, and a tap inside that window
        // only shows the wait time.
        image_send.setOnClickListener {
            if (contestVM.ablySessionStore.isConnected) {
                if (input_message.text.toString().trim().isNotBlank()) {
                    // Example: with lastMessageTime at 10000 and the clock at 13500, 13500 >
                    // 13000, so the message goes out and lastMessageTime becomes 13500.
                    if (System.currentTimeMillis() > lastMessageTime + 3000L) {
                        logger.trackEvent("send_message_click",
                            Bundle().apply {
                                putBoolean("delay_required", false)
                                putInt("character_count", input_message.text.toString().trim().length)
                            })

                        // The timestamp is taken before sending, so the throttle counts from when
                        // the send was started.
                        lastMessageTime = System.currentTimeMillis()
                        contestVM.sendMessage(input_message.text.toString().trim())
                        input_message.text?.clear()
                    }
                    else
                    {
                        logger.trackEvent("send_message_click",
                            Bundle().apply {
                                putBoolean("delay_required", true)
                                putInt("character_count", input_message.text.toString().trim().length)
                            })

                        // Example: last send at 10000 and a tap at 11200 give 1800 ms remaining;
                        // 1.8 rounds to 2, so the toast says 2 seconds. The clock is read again
                        // here, so the clamp keeps the shown value from dropping below 0.
                        val remainingMillis = lastMessageTime + 3000L - System.currentTimeMillis()
                        val seconds = Math.round(remainingMillis.toDouble() / 1000.toDouble())

                        Toast.makeText(
                            this,
                            getString(R.string.chat_min_delay_warning, seconds.let { if (it < 0) 0L else it }.toString()),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // The icon and the count label open the same present-users dialog and record the same
        // click event.
        image_user_count.setOnClickListener {
            logger.trackEvent("click",
                Bundle().apply {
                    putString("item_name", "contest_present_users")
                })

            PresentUsersDialog().show(supportFragmentManager, "present_users_fragment")
        }

        text_user_count.setOnClickListener {
            logger.trackEvent("click",
                Bundle().apply {
                    putString("item_name", "contest_present_users")
                })

            PresentUsersDialog().show(supportFragmentManager, "present_users_fragment")
        }
    }

    private fun observeUserCount() {
        // The label shows "players / viewers", e.g. "1.2 / 3.4", and is updated only when both
        // strings are non-blank, so an empty pair leaves the old text.
        contestVM.userCounts.observe(this, Observer {
            if (it.first.isNotBlank() && it.second.isNotBlank()) {
                text_user_count.text = "${it.first} / ${it.second}"
            }
        })
    }

    private fun observeWildcardCounts() {
        // A null count clears the label, because the safe call passes null as the text.
        contestVM.extraLifeCount.observe(this, Observer {
            text_ekstra_can_count.text = it?.toString()
        })

        contestVM.multipleChoiceCount.observe(this, Observer {
            text_cift_cevap_count.text = it?.toString()
        })

        contestVM.choiceEliminationCount.observe(this, Observer {
            text_eleme_count.text = it?.toString()
        })
    }

    /**
     * Called from the realtime library's connection callbacks. The work is moved to the UI thread,
     * and the new state is stored before anything else so that the delayed reconnect check below
     * sees it.
     */
    private fun createSocketStateChangeListener(): ConnectionStateListener = ConnectionStateListener { change ->
        runOnUiThread {
            val connectionState = change.current
            contestVM.ablySessionStore.stateHolder.state = connectionState

            logger.trackStatefulEvent(
                "web_socket",
                Bundle().apply {
                    putString("connection_state", connectionState.name)
                },
                ResultState.Empty
            )

            // initialized and connecting change nothing. suspended, failed and any other state not
            // listed show the error dialog; closing and closed hide it.
            when (connectionState) {
                ConnectionState.initialized,
                ConnectionState.connecting -> {}
                // Runs on every connection, including reconnects. Each step below is guarded by
                // its own flag, so repeated calls do not add listeners, observers or actors twice.
                ConnectionState.connected -> {
                    connectionErrorDialog.hide()

                    // Asks the realtime service for the server time offset until it has given one.
                    if (!contestVM.isServerTimeOffsetFetched) {
                        contestVM.fetchServerTimeFromAbly()
                    }

                    // The actors are started before their subscriptions: chat listeners send into
                    // chatSendChannel and contest listeners into contestSendChannel, so each
                    // channel must exist before a message can arrive.
                    startChatMessageConsumer()
                    syncChatVisibility()
                    observeGameStats()
                    observeEliminatedChoice()
                    startContestMessageConsumer()
                    observeContestChannel()
                    observeSwitchStream()
                    observeQuestions()
                }
                ConnectionState.disconnected -> {
                    // Shows the error dialog, then schedules one reconnect if the state holder
                    // still allows retries.
                    connectionErrorDialog.show()

                    if (contestVM.ablySessionStore.stateHolder.canRetry()) {
                        // Waits the backoff delay and then counts the failure. It reconnects only
                        // if no other callback has moved the state to connected in the meantime.
                        launch {
                            delay(contestVM.ablySessionStore.stateHolder.getBackoffDelay())
                            contestVM.ablySessionStore.stateHolder.failures++

                            if (contestVM.ablySessionStore.stateHolder.state != ConnectionState.connected) {
                                contestVM.reconnect()
                            }
                        }
                    }
                }
                ConnectionState.suspended -> connectionErrorDialog.show()
                ConnectionState.failed -> connectionErrorDialog.show()
                ConnectionState.closing -> connectionErrorDialog.hide()
                ConnectionState.closed -> connectionErrorDialog.hide()
                else -> connectionErrorDialog.show()
            }
        }
    }

    private fun observeContestState() {
        // Loading fades the wheel in. Empty and Error fade it out, show an error toast and finish
        // the screen. Success fades it out and starts the interactive parts.
        contestVM.contestResponseData
            .observe(this, Observer {
                when (it) {
                    is UIResultState.Loading -> {
                        progress_wheel.alpha = 0f
                        progress_wheel.show()
                        progress_wheel.animate()
                            .alpha(1f)
                            .setDuration(250L)
                            .start()
                    }
                    is UIResultState.Empty -> {
                        progress_wheel.animate()
                            .alpha(0f)
                            .setDuration(250L)
                            .withEndAction {
                                progress_wheel.makeInvisible()
                            }
                            .start()

                        Toast.makeText(applicationContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        finishActivity()
                    }
                    is UIResultState.Error -> {
                        progress_wheel.animate()
                            .alpha(0f)
                            .setDuration(250L)
                            .withEndAction {
                                progress_wheel.makeInvisible()
                            }
                            .start()

                        Toast.makeText(applicationContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
                        finishActivity()
                    }
                    is UIResultState.Success -> {
                        progress_wheel.animate()
                            .alpha(0f)
                            .setDuration(250L)
                            .withEndAction {
                                progress_wheel.makeInvisible()
                            }
                            .start()

                        // Click handlers, playback and the sound pool all wait for contest data;
                        // initSoundPool releases any pool from an earlier Success first.
                        setupClickListeners()
                        streamPlayer.startPlayback()
                        initSoundPool()
                    }
                }
            })
    }

    /**
     * The flag on the view model makes the chat actor a one-time creation. Later connections reuse
     * the actor already stored in chatSendChannel.
     */
    private fun startChatMessageConsumer() {
        if (!contestVM.isChatChannelReady) {
            contestVM.isChatChannelReady = true
            contestVM.chatSendChannel = createChatMessageConsumer()
        }
    }

    /**
     * Brings the chat subscription in line with the page on screen after a connect: subscribe if
     * chat is visible and not subscribed, unsubscribe if it is hidden and subscribed.
     */
    private fun syncChatVisibility() {
        if (!contestVM.ablySessionStore.isChatSubscribed && chatVisible) {
            subscribeToChat()
        }
        else if (contestVM.ablySessionStore.isChatSubscribed && !chatVisible) {
            subscribeToChat(false)
        }
    }

    /**
     * With true, the listener only forwards each raw message into the chat actor. A failing send,
     * for example on a channel that no longer accepts items, is logged with the serialized
     * message.
     */
    private fun subscribeToChat(subscribe: Boolean = true) {
        if (subscribe) {
            val listener = Channel.MessageListener { message ->
                launch {
                    try {
                        contestVM.chatSendChannel.send(message)
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent(
                            "coroutine_channel",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("data", "message: ${message.serializeMessage()}")
                                putString("caller", "ContestActivity -> subscribeToChat")
                            },
                            ResultState.Cancelled
                        )
                    }
                }
            }
            // Any existing chat subscription is removed before the new listener is added, so a
            // re-subscribe does not leave an older listener in place.
            contestVM.unsubscribeFromChatChannel()
            contestVM.subscribeToChatChannel(MessageChEventName.ReceiveMessage.name, listener)
        }
        else {
            contestVM.unsubscribeFromChatChannel()
        }
    }

    private fun observeGameStats() {
        // Subscribes only while the session store's flag says the stats channel is not yet
        // subscribed.
        if (!contestVM.ablySessionStore.isStatsSubscribed) {
            contestVM.subscribeToStatsChannel(StatsChEventName.GameStats.name, StatsChannelListener())
        }
    }

    private fun observeEliminatedChoice() {
        // Same guard for the private channel; the listener is a fresh PrivateChannelListener each
        // time a subscription is made.
        if (!contestVM.ablySessionStore.isPrivateSubscribed) {
            contestVM.subscribeToPrivateChannel(PrivateChEventName.ShowEliminatedChoice.name, PrivateChannelListener())
        }
    }

    /**
     * Creates the contest actor once; later connections reuse it. Because the actor takes one item
     * at a time and suspends inside processUITriggerModel, a long UI step such as the 3-second win
     * delay holds back the next contest message.
     */
    private fun startContestMessageConsumer() {
        if (!contestVM.isContestChannelReady) {
            contestVM.isContestChannelReady = true
            contestVM.contestSendChannel = actor<Pair<Message, Boolean>> {
                for (item in channel) {
                    // Messages with null data are dropped. For the others, updateState runs on
                    // Dispatchers.Default and returns the trigger model that drives the screen.
                    // Every pair sent in this class carries false as its second value.
                    if (item.first.data != null) {
                        val contestUITriggerModel = withContext(Dispatchers.Default) {
                            contestVM.updateState(item.first, item.second)
                        }
                        processUITriggerModel(contestUITriggerModel)
                    }
                }
            }
        }
    }

    /**
     * Each nullable field of the trigger model means "no change" when null. Steps run in a fixed
     * order: question card, winners or eliminated result, purchase sheet, closing, then the
     * player-state popups.
     */
    private suspend fun processUITriggerModel(triggerModel: ContestUITriggerModel) {
        triggerModel.showTest?.let { showTestView(it, triggerModel.questionKey, true) }

        // true shows the winner list, false hides the winners view after the elimination delay,
        // and null leaves it as it is.
        when (triggerModel.showWinners) {
            true -> showWinnerList()
            false -> showEliminatedResult()
            null -> {}
        }

        triggerModel.showWCPurchase?.let { showWCPurchase(it) }

        if (triggerModel.closeScreen == true) {
            closeContest()
        }

        // Player-state popups run only when the trigger asks for them and the personal session
        // marks the state as permanent.
        if (triggerModel.processPlayerState && contestVM.persSession.playerStatePermanent) {
            when (triggerModel.playerContestState) {
                PlayerContestState.Playing, PlayerContestState.Unanswered -> {}
                PlayerContestState.Eliminated -> {
                    // showElendinPopup with delayed=true launches its wait and returns at once, so
                    // the flag here is set straight away. Later calls then return early, while the
                    // waiting coroutine still shows the popup after 2166 ms if the player is still
                    // eliminated.
                    showElendinPopup(true, 2166L)
                    contestVM.isEliminatedPopupShown = true
                }
                PlayerContestState.NotPlaying -> showLateDialog()
            }
        }
    }

    /**
     * Returns at once when the contest channel is already subscribed, so a reconnect does not add
     * a second listener.
     */
    private fun observeContestChannel() {
        if (contestVM.ablySessionStore.isContestSubscribed) {
            return
        }

        // Every contest message is logged with its arrival time. While history is still being
        // processed, live messages wait in the session's message queue; after that they go
        // straight to the contest actor.
        val listener = Channel.MessageListener { message ->
            logger.trackStatefulEvent(
                "contest",
                Bundle().apply {
                    putString("caller", "ContestActivity -> observeContestChannel -> MessageListener")
                    putString("data", "message: ${message.serializeMessage()}")
                    putString("message", "callTime: ${System.currentTimeMillis()}, processingContestHistory: ${contestVM.nonPersSession.processingContestHistory}")
                },
                ResultState.Empty
            )

            if (contestVM.nonPersSession.processingContestHistory) {
                launch {
                    try {
                        // Queued here instead of sent, so live messages cannot reach the actor
                        // before the history that precedes them.
                        contestVM.nonPersSession.messages.offer(message)
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent(
                            "coroutine_channel",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> observeContestChannel -> MessageListener")
                                putString("data", "processingContestHistory: ${contestVM.nonPersSession.processingContestHistory}")
                            },
                            ResultState.Cancelled
                        )
                    }
                }
            }
            else {
                launch {
                    try {
                        contestVM.contestSendChannel.send(Pair(message, false))
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent(
                            "coroutine_channel",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> observeContestChannel")
                                putString("data", "processingContestHistory: ${contestVM.nonPersSession.processingContestHistory}")
                            },
                            ResultState.Cancelled
                        )
                    }
                }
            }
        }

        // The trailing lambda is run by the view model after history has been handled. It drains
        // the queue into the actor in arrival order and clears processingContestHistory only once
        // poll returns null, so the listener keeps queueing until the queue is empty.
        contestVM.subscribeToContestChannel(listener, ::processUITriggerModel) {
            var historyDrained = false
            // moves the queued history messages into the contest channel until the queue is empty
            launch {
                while (!historyDrained) {
                    val message = contestVM.nonPersSession.messages.poll()
                    if (message != null) {
                        try {
                            // send suspends until the actor takes the item, so the drain goes no
                            // faster than the actor processes messages.
                            contestVM.contestSendChannel.send(Pair(message, false))

                            logger.trackStatefulEvent(
                                "contest",
                                Bundle().apply {
                                    putString("caller", "ContestActivity -> observeContestChannel -> postHistoryDequeue")
                                    putString("data", "message: ${message.serializeMessage()}")
                                    putString("message", "callTime: ${System.currentTimeMillis()}")
                                },
                                ResultState.Empty
                            )
                        }
                        catch (e: Exception) {
                            logger.trackStatefulEvent(
                                "coroutine_channel",
                                Bundle().apply {
                                    putString("exception", formatThrowable(e))
                                    putString("caller", "ContestActivity -> observeContestChannel -> postHistoryDequeue")
                                    putString("data", "message: ${message.serializeMessage()}")
                                    putString("message", "callTime: ${System.currentTimeMillis()}")
                                },
                                ResultState.Cancelled
                            )
                        }
                    }
                    else {
                        // Ends the loop and switches the listener above to direct sends.
                        historyDrained = true
                        contestVM.nonPersSession.processingContestHistory = false
                    }
                }
            }
        }
    }

    private fun observeSwitchStream() {
        if (contestVM.ablySessionStore.isSwitchStreamObserved) {
            return
        }

        // The flag is set by this method before observing, so the stream observer is registered at
        // most once per session store.
        contestVM.ablySessionStore.isSwitchStreamObserved = true

        contestVM.streamUrlState.observe(this, Observer {
            // A non-blank URL restarts playback, and the wrapper reads the new URL through its
            // lambda. A blank URL is only logged as a failed stream event.
            if (it.isNotBlank()) {
                streamPlayer.startPlayback()
            }
            else {
                logger.trackStatefulEvent("stream_player",
                    Bundle().apply {
                        putString("caller", "ContestActivity -> observeSwitchStream")
                        putString("message", "stream url is empty")
                    },
                    ResultState.Failed
                )
            }
        })
    }

    private fun observeQuestions() {
        if (contestVM.ablySessionStore.isQuestionsObserved) {
            return
        }

        // Same once-only guard for the questions observer.
        contestVM.ablySessionStore.isQuestionsObserved = true

        contestVM.contestQuestionsStateLiveData.observe(this, Observer {
            // Empty or Error question data means the screen cannot go on: a long toast asks the
            // user to enter again, and the contest closes.
            if (it is UIResultState.Empty || it is UIResultState.Error) {
                Toast.makeText(applicationContext, getString(R.string.reenter_contest_again), Toast.LENGTH_LONG).show()
                closeContest()
            }
        })
    }

    /**
     * Given to the stream wrapper as a factory. It drives two retry paths: HTTP source errors use
     * the slow retry policy with its own counter, and every other error uses videoStreamFailRetry.
     * Both read the playback state this listener records.
     */
    private fun createPlayerEventListener(): Player.EventListener {
        return object : Player.EventListener {
            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                // Marks the player as not playing before any retry is scheduled.
                streamPlayer.setPlaying(false)

                if (error != null) {
                    // Example: a source error whose cause is an HttpDataSourceException waits
                    // getSlowBackoffDelay, increments retries, and prepares the source again only
                    // if the player has not reached STATE_READY in the meantime.
                    if (error.type == ExoPlaybackException.TYPE_SOURCE && (error.sourceException is HttpDataSource.HttpDataSourceException)) {
                        if (contestVM.ablySessionStore.retryPolicy.canRetrySlow()) {
                            launch {
                                delay(contestVM.ablySessionStore.retryPolicy.getSlowBackoffDelay())
                                contestVM.ablySessionStore.retryPolicy.retries++

                                // stop requesting if the player already playing now
                                if (contestVM.ablySessionStore.retryPolicy.playbackState != Player.STATE_READY) {
                                    streamPlayer.prepareMediaSource()
                                }
                            }
                        }
                    }
                    else {
                        videoStreamFailRetry()
                    }

                    try {
                        // Only reads the class name of the cause for the error type; the result is
                        // not kept, and any exception here is swallowed.
                        when (error.type) {
                            ExoPlaybackException.TYPE_SOURCE -> error.sourceException::class.java.simpleName
                            ExoPlaybackException.TYPE_RENDERER -> error.rendererException::class.java.simpleName
                            ExoPlaybackException.TYPE_UNEXPECTED -> error.unexpectedException::class.java.simpleName
                        }
                    }
                    catch (e: Exception) {
                    }
                }
                else {
                    videoStreamFailRetry()
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // The last playback state is stored on the retry policy, where both retry paths
                // read it after their delays.
                contestVM.ablySessionStore.retryPolicy.playbackState = playbackState

                // STATE_READY marks the player as playing and resets the retry counters;
                // STATE_ENDED only resets them. Other states change nothing here.
                when(playbackState) {
                    Player.STATE_READY -> {
                        streamPlayer.setPlaying(true)
                        contestVM.ablySessionStore.resetRetries()
                    }
                    Player.STATE_ENDED -> {
                        contestVM.ablySessionStore.resetRetries()
                    }
                }
            }
        }
    }

    /**
     * Generic stream retry: returns at once when the policy allows no more attempts, otherwise
     * waits the backoff delay and counts one failure before retrying.
     */
    private fun videoStreamFailRetry() {
        if (!contestVM.ablySessionStore.retryPolicy.canRetry()) {
            return
        }

        launch {
            // add delay && increment
            delay(contestVM.ablySessionStore.retryPolicy.getBackoffDelay())
            contestVM.ablySessionStore.retryPolicy.failures++

            // stop requesting if the player already playing now
            if (contestVM.ablySessionStore.retryPolicy.playbackState != Player.STATE_READY) {
                streamPlayer.prepareMediaSource()
            }
        }
    }

    /**
     * Moves the player view from the full-screen container into the small card. With animate, the
     * full player shrinks and slides toward the card before the view moves; without it, the swap
     * is immediate. Any exception is logged, not thrown.
     */
    private fun animatePlayerSmall(animate: Boolean) {
        try {
            if (animate) {
                layout_player_small.scaleX = 0f
                layout_player_small.scaleY = 0f
                // The slide ends on the small card's centre. With screenHeight 2000, avatarSize
                // 100 and avatarMarginTop 40: -1000 + 50 + 40 = -910, moving the full player's
                // centre from y 1000 up to y 90, which is 40 + 100 / 2.
                layout_player.animate()
                    .setDuration(175L)
                    .scaleX(0f)
                    .setStartDelay(0L)
                    .scaleY(0f)
                    .setInterpolator(LinearInterpolator())
                    .translationY(-screenHeight / 2f + avatarSize / 2f + avatarMarginTop)
                    .withEndAction {
                        // The view is re-added only if removing the container's children has left
                        // it without a parent. It is sized avatarSize wide and twice as tall, then
                        // the small card scales up from 0.
                        layout_player.removeAllViews()
                        val playerView = streamPlayer.playerView
                        if (playerView != null) {
                            if (playerView.parent == null) {
                                playerView.layoutParams = FrameLayout.LayoutParams(avatarSize, avatarSize * 2)
                                layout_player_small.addView(playerView)
                                layout_player_small.animate()
                                    .setDuration(175L)
                                    .setStartDelay(0L)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setInterpolator(LinearInterpolator())
                                    .start()
                            }
                            else {
                                // If the player view still has a parent, it stays where it is and
                                // the small card is just set to full scale.
                                layout_player_small.scaleX = 1f
                                layout_player_small.scaleY = 1f
                            }
                        }
                    }
            }
            else {
                // Instant path: hide the full container, clear it, show the small card, and attach
                // the player view there when it has no parent.
                layout_player.scaleX = 0f
                layout_player.scaleY = 0f
                layout_player.removeAllViews()
                layout_player_small.scaleX = 1f
                layout_player_small.scaleY = 1f
                val playerView = streamPlayer.playerView
                if (playerView != null && playerView.parent == null) {
                    playerView.layoutParams = FrameLayout.LayoutParams(avatarSize, avatarSize * 2)
                    layout_player_small.addView(playerView)
                }
            }
        }
        catch (e: Exception) {
            logger.trackStatefulEvent(
                "stream_player",
                Bundle().apply {
                    putString("caller", "animatePlayerSmall")
                    putString("data", "animate: $animate")
                    putString("exception", formatThrowable(e))
                },
                ResultState.Cancelled
            )
        }
    }

    /**
     * Reverse of animatePlayerSmall: the small card shrinks and empties, then the full container
     * gets the player view at MATCH_PARENT and returns to scale 1 and translationY 0. Exceptions
     * are logged the same way.
     */
    private fun animatePlayerFill(animate: Boolean) {
        try {
            if (animate) {
                layout_player.scaleX = 0f
                layout_player.scaleY = 0f
                layout_player_small.animate()
                    .setDuration(175L)
                    .setStartDelay(0L)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setInterpolator(LinearInterpolator())
                    .withEndAction {
                        layout_player_small.removeAllViews()
                        val playerView = streamPlayer.playerView
                        if (playerView != null) {
                            if (playerView.parent == null) {
                                playerView.layoutParams = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                layout_player.addView(playerView)
                                layout_player.animate()
                                    .setDuration(175L)
                                    .setStartDelay(0L)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .translationY(0f)
                                    .setInterpolator(LinearInterpolator())
                                    .start()
                            }
                            else {
                                layout_player.scaleX = 1f
                                layout_player.scaleY = 1f
                                layout_player.translationY = 0f
                            }
                        }
                    }
            }
            else {
                layout_player_small.scaleX = 0f
                layout_player_small.scaleY = 0f
                layout_player_small.removeAllViews()
                layout_player.scaleX = 1f
                layout_player.scaleY = 1f
                layout_player.translationY = 0f
                val playerView = streamPlayer.playerView
                if (playerView != null && playerView.parent == null) {
                    playerView.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    layout_player.addView(playerView)
                }
            }
        }
        catch (e: Exception) {
            logger.trackStatefulEvent(
                "stream_player",
                Bundle().apply {
                    putString("caller", "animatePlayerFill")
                    putString("data", "animate: $animate")
                    putString("exception", formatThrowable(e))
                },
                ResultState.Cancelled
            )
        }
    }

    /**
     * Both accessors return null once the activity is finishing, so callers must handle a missing
     * view.
     */
    fun smallCounterText(): TextView? {
        return if (!isFinishing) text_counter_small else null
    }

    fun progressIndicator(): CircularProgressIndicator? {
        return if (!isFinishing) circular_progress else null
    }

    private fun showMessageInput() {
        image_message.hide()
        layout_message_input.show()
        // Focus and the keyboard request wait until the input row has been laid out after it was
        // made visible.
        layout_message_input.doOnLayout {
            input_message.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input_message, 0)
        }
    }

    private fun closeContest() {
        // Calls the superclass directly so the overridden onBackPressed, which only opens the exit
        // dialog, is skipped.
        super.onBackPressed()
    }

    /**
     * Needs the finished-contest model; without it nothing happens. A winner with at least one
     * stage sees the win dialog with the last stage's currency and award, hears the win sound and,
     * 3000 ms later, the winner list. Other players see the winner list at once.
     */
    private suspend fun showWinnerList() {
        val showWinnerListModel = contestVM.persSession.contestFinishedModel
        if (showWinnerListModel != null) {
            if (contestVM.persSession.currentUserWinner) {
                if (contestVM.nonPersSession.stages.isNotEmpty()) {
                    val stage = contestVM.nonPersSession.stages.last()
                    kazandinDialog.showWin(stage.currency, stage.award.toString())
                    playTestSound(TestSound.YouWin)

                    // Suspends the calling coroutine. When called from the contest actor, this
                    // also delays the next contest message by 3 seconds.
                    delay(3000L)
                    showWinnerPopup(showWinnerListModel)
                }
            }
            else {
                showWinnerPopup(showWinnerListModel)
            }
        }
    }

    private fun showWinnerPopup(showWinnerListModel: ShowWinnerListModel) {
        // The winners view opens only while the view model says the display window for this server
        // time has not passed; the time is taken as zero when the model has none.
        if (!contestVM.isShowWinnersTimeUp(showWinnerListModel.getServerTimeOrZero())) {
            kazandinDialog.hide()
            showWinnersView(show = true, fromElimination = false)
        }
    }

    private fun showEliminatedResult() {
        kazandinDialog.hide()
        // Hides the win dialog and removes the winners fragment after a 500 ms delay, because
        // fromElimination is true.
        showWinnersView(show = false, fromElimination = true)
    }

    private fun showWCPurchase(show: Boolean) {
        // With false, and only while the activity is not finishing, any bottom sheet tagged
        // "buy_wildcard_modal_fragment" is dismissed.
        if (!show && !isFinishing) {
            val dialog = supportFragmentManager?.findFragmentByTag("buy_wildcard_modal_fragment")
            if (dialog != null) {
                (dialog as? BottomSheetDialogFragment)?.dismiss()
            }
        }
    }

    /**
     * Shows the eliminated result once per view model, and never after the final result is on
     * screen. delayed=false shows it now; delayed=true waits delayMillis and shows it only if the
     * player is still eliminated then.
     */
    fun showElendinPopup(delayed: Boolean, delayMillis: Long) {
        if (contestVM.isEliminatedPopupShown) {
            return
        }

        if (contestVM.isResultShown) {
            return
        }

        // Chosen before any delay. Example: userCount 12 and award "500" pick the completed
        // dialog; award "0" or userCount 0 pick the eliminated dialog with the correct-answer
        // count.
        val showCompleted = contestVM.persSession.userCount > 0 && contestVM.persSession.award != "0"

        // Without delayed the popup shows at once. With it, the popup waits delayMillis and
        // then checks again that the player is still eliminated.
        if (!delayed) {
            contestVM.isEliminatedPopupShown = true

            if (showCompleted) {
                tamamladinDialog.show(contestVM.persSession.userCount, contestVM.persSession.currency, contestVM.persSession.award)
            }
            else {
                elendinDialog.showCorrectAnswers(contestVM.persSession.correctAnsweredCount)
            }
        }
        else {
            launch {
                delay(delayMillis)

                // Only the state is checked again after the wait; the shown flag is not, so the
                // caller setting it in the meantime does not stop this popup.
                if (contestVM.persSession.playerContestState == PlayerContestState.Eliminated) {
                    contestVM.isEliminatedPopupShown = true
                    if (showCompleted) {
                        tamamladinDialog.show(contestVM.persSession.userCount, contestVM.persSession.currency, contestVM.persSession.award)
                    }
                    else {
                        elendinDialog.showCorrectAnswers(contestVM.persSession.correctAnsweredCount)
                    }
                }
            }
        }
    }

    /**
     * Shown at most once per view model and not after the result is shown; the flag is set before
     * the dialog opens.
     */
    fun showLateDialog() {
        if (contestVM.isLatePopupShown) {
            return
        }

        if (contestVM.isResultShown) {
            return
        }

        contestVM.isLatePopupShown = true
        lateDialog.show()
    }

    /**
     * Shows or hides the question card. playSounds also decides whether the player swap and
     * fragment transactions are animated. Nothing but a log runs once the activity is finishing.
     */
    fun showTestView(show: Boolean, questionKey: String, playSounds: Boolean) {
        if (!isFinishing) {
            // Set first, so that every callback scheduled below compares against this newest
            // request.
            testViewVisible = show

            if (show) {
                // hide top cards
                group_top_wildcards.hide()
                group_top_wildcards_card.hide()
                group_user_count.hide()

                // show test presenters
                launch {
                    // If the fade-in is cancelled while the card should still be visible, alpha is
                    // forced to 1 so the background does not stay half faded.
                    view_avatar_background.alpha = 0f
                    view_avatar_background.show()
                    view_avatar_background.animate()
                        .alpha(1f)
                        .setDuration(350L)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationCancel(animation: Animator?) {
                                if (testViewVisible) {
                                    view_avatar_background.alpha = 1f
                                }
                            }
                            override fun onAnimationEnd(animation: Animator?) {}
                            override fun onAnimationRepeat(animation: Animator?) {}
                            override fun onAnimationStart(animation: Animator?) {}
                        })
                        .start()

                    circular_progress.alpha = 0f
                    circular_progress.show()
                    circular_progress.animate()
                        .alpha(1f)
                        .setDuration(350L)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationCancel(animation: Animator?) {
                                if (testViewVisible) {
                                    circular_progress.alpha = 1f
                                }
                            }
                            override fun onAnimationEnd(animation: Animator?) {}
                            override fun onAnimationRepeat(animation: Animator?) {}
                            override fun onAnimationStart(animation: Animator?) {}
                        })
                        .start()
                }

                animatePlayerSmall(playSounds)

                // A new fragment is created for the given question key each time, even if one is
                // already showing.
                val testFragment = TestFragment.newInstance(questionKey)

                // An existing "test_fragment" is removed and the new one added in the same
                // transaction, so only one question card is attached at a time.
                val existingFragment = supportFragmentManager.findFragmentByTag("test_fragment")
                if (existingFragment != null) {
                    try {
                        val transaction = supportFragmentManager.beginTransaction()
                        if (playSounds) {
                            transaction.setCustomAnimations(R.animator.test_card_enter, R.animator.test_card_exit)
                        }
                        transaction.remove(existingFragment).add(R.id.layout_test, testFragment, "test_fragment")
                        transaction.commit()
                    }
                    catch (e: IllegalStateException) {
                        logger.trackStatefulEvent("ui",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> showTestView")
                                putString("data", "show: $show")
                            },
                            ResultState.Failed
                        )

                        // commit throws IllegalStateException after the activity state is saved.
                        // The same transaction is then rebuilt and committed allowing state loss,
                        // so the card still changes.
                        val transaction = supportFragmentManager.beginTransaction()
                        if (playSounds) {
                            transaction.setCustomAnimations(R.animator.test_card_enter, R.animator.test_card_exit)
                        }
                        transaction.remove(existingFragment).add(R.id.layout_test, testFragment, "test_fragment")
                        transaction.commitAllowingStateLoss()
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent("ui",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> showTestView")
                                putString("data", "show: $show")
                            },
                            ResultState.Failed
                        )
                    }
                }
                else {
                    try {
                        val transaction = supportFragmentManager.beginTransaction()
                        if (playSounds) {
                            transaction.setCustomAnimations(R.animator.test_card_enter, R.animator.test_card_exit)
                        }
                        // No card is attached yet, so the fragment is only added, with the same
                        // fallback to commitAllowingStateLoss.
                        transaction.add(R.id.layout_test, testFragment, "test_fragment")
                        transaction.commit()
                    }
                    catch (e: IllegalStateException) {
                        logger.trackStatefulEvent("ui",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> showTestView")
                                putString("data", "show: $show")
                            },
                            ResultState.Failed
                        )

                        val transaction = supportFragmentManager.beginTransaction()
                        if (playSounds) {
                            transaction.setCustomAnimations(R.animator.test_card_enter, R.animator.test_card_exit)
                        }
                        transaction.add(R.id.layout_test, testFragment, "test_fragment")
                        transaction.commitAllowingStateLoss()
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent("ui",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> showTestView")
                                putString("data", "show: $show")
                            },
                            ResultState.Failed
                        )
                    }
                }
            }
            else {
                // hide test presenters
                view_avatar_background.animate()
                    .alpha(0f)
                    .setDuration(350L)
                    .withEndAction {
                        if (!testViewVisible) {
                            view_avatar_background?.makeInvisible()
                        }
                    }
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationCancel(animation: Animator?) {
                            if (!testViewVisible) {
                                view_avatar_background?.makeInvisible()
                            }
                        }
                        override fun onAnimationEnd(animation: Animator?) {}
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {}
                    })
                    .start()

                circular_progress.animate()
                    .alpha(0f)
                    .setDuration(350L)
                    .withEndAction {
                        if (!testViewVisible) {
                            circular_progress?.makeInvisible()
                        }
                    }
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationCancel(animation: Animator?) {
                            if (!testViewVisible) {
                                circular_progress?.makeInvisible()
                            }
                        }
                        override fun onAnimationEnd(animation: Animator?) {}
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {}
                    })
                    .start()

                // The player returns to full screen, animated only when playSounds is true.
                animatePlayerFill(playSounds)

                try {
                    // The tagged fragment is removed if present; on IllegalStateException it is
                    // looked up again and removed allowing state loss.
                    val existingFragment = supportFragmentManager.findFragmentByTag("test_fragment")
                    if (existingFragment != null) {
                        val transaction = supportFragmentManager.beginTransaction()
                        if (playSounds) {
                            transaction.setCustomAnimations(R.animator.test_card_enter, R.animator.test_card_exit)
                        }
                        transaction.remove(existingFragment)
                        transaction.commit()
                    }
                }
                catch (e: IllegalStateException) {
                    logger.trackStatefulEvent("ui",
                        Bundle().apply {
                            putString("exception", formatThrowable(e))
                            putString("caller", "ContestActivity -> showTestView")
                            putString("data", "show: $show")
                        },
                        ResultState.Failed
                    )

                    val existingFragment = supportFragmentManager.findFragmentByTag("test_fragment")
                    if (existingFragment != null) {
                        val transaction = supportFragmentManager.beginTransaction()
                        if (playSounds) {
                            transaction.setCustomAnimations(R.animator.test_card_enter, R.animator.test_card_exit)
                        }
                        transaction.remove(existingFragment)
                        transaction.commitAllowingStateLoss()
                    }
                }
                catch (e: Exception) {
                    logger.trackStatefulEvent("ui",
                        Bundle().apply {
                            putString("exception", formatThrowable(e))
                            putString("caller", "ContestActivity -> showTestView")
                            putString("data", "show: $show")
                        },
                        ResultState.Failed
                    )
                }

                // Waits as long as the fade-outs and shows the top cards only if the card is still
                // hidden, so a quick show after a hide keeps them hidden.
                launch {
                    delay(350L)

                    if (!testViewVisible) {
                        // show top cards
                        group_top_wildcards.show()
                        group_user_count.show()
                    }
                }
            }
        }
        else {
            logger.trackStateChange("ui", "showTestView -> isFinishing=true, show: $show", ResultState.Empty)
        }
    }

    /**
     * show=true adds a fresh WinnersFragment over the whole window, replacing any earlier one.
     * show=false removes it, after 500 ms when coming from elimination. Like showTestView, it only
     * logs once the activity is finishing.
     */
    fun showWinnersView(show: Boolean, fromElimination: Boolean) {
        if (!isFinishing) {
            if (show) {
                val winnersFragment = WinnersFragment()

                // Enter and exit fades both last 350 ms with an accelerating curve.
                val enterTransition = androidx.transition.Fade()
                enterTransition.setDuration(350L)
                enterTransition.setInterpolator(AccelerateInterpolator())
                winnersFragment.setEnterTransition(enterTransition)

                val exitTransition = androidx.transition.Fade()
                exitTransition.setDuration(350L)
                exitTransition.setInterpolator(AccelerateInterpolator())
                winnersFragment.setExitTransition(exitTransition)

                val existingFragment = supportFragmentManager.findFragmentByTag("winners_fragment")
                if (existingFragment != null) {
                    try {
                        supportFragmentManager
                            .beginTransaction()
                            .remove(existingFragment)
                            .add(android.R.id.content, winnersFragment, "winners_fragment")
                            .commit()
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent("ui",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> showWinnersView")
                                putString("data", "show: $show")
                            },
                            ResultState.Failed
                        )
                    }
                }
                else {
                    try {
                        supportFragmentManager
                            .beginTransaction()
                            .add(android.R.id.content, winnersFragment, "winners_fragment")
                            .commit()
                    }
                    catch (e: Exception) {
                        logger.trackStatefulEvent("ui",
                            Bundle().apply {
                                putString("exception", formatThrowable(e))
                                putString("caller", "ContestActivity -> showWinnersView")
                                putString("data", "show: $show")
                            },
                            ResultState.Failed
                        )
                    }
                }
            }
            else {
                // The removal runs in a coroutine so the optional delay does not block the caller.
                launch {
                    if (fromElimination) {
                        delay(500L)
                    }

                    // After the delay, the coroutine must still be active and the activity not
                    // finishing before the fragment is touched.
                    if (isActive && !isFinishing && supportFragmentManager != null) {
                        try {
                            val existingFragment = supportFragmentManager.findFragmentByTag("winners_fragment")
                            if (existingFragment != null) {
                                supportFragmentManager
                                    .beginTransaction()
                                    .remove(existingFragment)
                                    .commit()
                            }
                        }
                        catch (e: IllegalStateException) {
                            logger.trackStatefulEvent("ui",
                                Bundle().apply {
                                    putString("exception", formatThrowable(e))
                                    putString("caller", "ContestActivity -> showWinnersView")
                                    putString("data", "show: $show")
                                },
                                ResultState.Failed
                            )

                            // On a state-loss error, the fragment is looked up again and removed
                            // allowing state loss.
                            supportFragmentManager.findFragmentByTag("winners_fragment")?.let {
                                supportFragmentManager
                                    .beginTransaction()
                                    .remove(it)
                                    .commitAllowingStateLoss()
                            }
                        }
                    }
                }
            }
        }
        else {
            logger.trackStateChange("ui", "showWinnersView -> isFinishing=true, show: $show", ResultState.Empty)
        }
    }

    /**
     * Shows a coloured banner at the top for about 2.7 seconds: 350 ms sliding in, 2000 ms shown,
     * 350 ms sliding out. Calls while finishing do nothing.
     */
    fun showToast(message: String, color: Int) {
        if (!isFinishing) {
            // put off the top it's initial place
            layout_top_toast.hide()
            // The banner is reset above the screen each time, so a new call starts the slide from
            // the top even if an earlier banner is still on screen.
            layout_top_toast.y = -100.dpToPx().toFloat()

            // set text
            text_top_toast.text = message

            layout_top_toast.setCardBackgroundColor(color)
            layout_top_toast.show()
            layout_top_toast.animate()
                .setDuration(350L)
                .setInterpolator(LinearInterpolator())
                .y(12.dpToPx().toFloat())
                .start()

            // The 2000 ms wait starts once the slide-in is started, so it overlaps the 350 ms
            // entry animation.
            launch {
                delay(2000L)
                layout_top_toast.animate()
                    .setDuration(350L)
                    .setInterpolator(LinearInterpolator())
                    .y(-100.dpToPx().toFloat())
                    .withEndAction {
                        // The null check covers the view being gone by the time the slide-out
                        // ends.
                        if (layout_top_toast != null) {
                            layout_top_toast.hide()
                        }
                    }
                    .start()
            }
        }
    }

    /**
     * Any earlier pool is released first, since each successful contest load calls this method
     * again.
     */
    private fun initSoundPool() {
        releaseSoundPool()

        // API 21 and newer build the pool with game usage and sonification attributes; older
        // versions use the deprecated constructor on the music stream. Both allow 3 sounds at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = SoundPool.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setMaxStreams(3)
                .build()
        }
        else {
            @Suppress("DEPRECATION")
            soundPool = SoundPool(3, AudioManager.STREAM_MUSIC, 0)
        }

        // add sounds
        soundPool?.let { pool ->
            testSoundIds.ids.clear()
            // Each load returns a sound id, which is stored at that sound's idOrder index;
            // playTestSound finds it by the same index. Loading runs in the background, so a sound
            // played right after this may not be ready yet.
            testSoundIds.ids.add(TestSound.ClickDisabled.idOrder, pool.load(this, TestSound.ClickDisabled.fileResource, 1))
            testSoundIds.ids.add(TestSound.CorrectAnswer.idOrder, pool.load(this, TestSound.CorrectAnswer.fileResource, 1))
            testSoundIds.ids.add(TestSound.IncorrectAnswer.idOrder, pool.load(this, TestSound.IncorrectAnswer.fileResource, 1))
            testSoundIds.ids.add(TestSound.CountdownTick.idOrder, pool.load(this, TestSound.CountdownTick.fileResource, 1))
            testSoundIds.ids.add(TestSound.Eliminated.idOrder, pool.load(this, TestSound.Eliminated.fileResource, 1))
            testSoundIds.ids.add(TestSound.Locked.idOrder, pool.load(this, TestSound.Locked.fileResource, 1))
            testSoundIds.ids.add(TestSound.Timeout.idOrder, pool.load(this, TestSound.Timeout.fileResource, 1))
            testSoundIds.ids.add(TestSound.UsingWildcard.idOrder, pool.load(this, TestSound.UsingWildcard.fileResource, 1))
            testSoundIds.ids.add(TestSound.YouWin.idOrder, pool.load(this, TestSound.YouWin.fileResource, 1))
        }
    }

    private fun releaseSoundPool() {
        // Safe call: nothing happens if no pool was ever created.
        soundPool?.release()
    }

    /**
     * Plays only while the app is in the foreground, the activity is not finishing, and the
     * sound's idOrder is a valid index into the loaded ids. Otherwise the call is ignored.
     */
    fun playTestSound(testSound: TestSound) {
        if (!OynaKazanApplication.isInBackground()
            && !isFinishing
            && testSoundIds.ids.isNotEmpty()
            && testSoundIds.ids.size > testSound.idOrder) {
            val soundId = testSoundIds.ids[testSound.idOrder]
            // Plays once at volume 0.99 on both channels, with priority 0, no loop and normal
            // rate.
            soundPool?.play(soundId, 0.99f, 0.99f, 0, 0, 1f)
        }
    }
}
