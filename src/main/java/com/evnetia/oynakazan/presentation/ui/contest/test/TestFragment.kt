/*
 * Runs one contest question screen. It looks up the question by the key passed to newInstance,
 * counts down the answer time, lets the player lock in one answer (or two with the double-answer
 * wildcard), then shows the result with vote shares. The host ContestActivity's view model
 * supplies session state and receives the choices. The activity supplies the timer ring, counter
 * text, sounds, toasts and dialogs. renderQuestion starts a per-second countdown that ends in
 * renderTimeUp and renderQuestionEnded, and renderAnswer later paints the outcome and hides the
 * screen after a wait. The flags timeUp, choiceEliminated and doubleAnswerSelected are shared
 * between these steps and the option click handlers, while an event bus subscription held from
 * onStart to onStop redraws eliminated options.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.domain.model.PlayerContestState
import com.evnetia.oynakazan.domain.model.isNotPlaying
import com.evnetia.oynakazan.domain.model.contest.DecryptedQuestionModel
import com.evnetia.oynakazan.domain.model.contest.ExtraHealthRequestModel
import com.evnetia.oynakazan.domain.model.contest.ShowCorrectAnswerModel
import com.evnetia.oynakazan.presentation.screenRatio
import com.evnetia.oynakazan.presentation.base.ScopedFragment
import com.evnetia.oynakazan.presentation.model.ChoiceEliminationUsed
import com.evnetia.oynakazan.presentation.model.TestSound
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.contest.ContestActivity
import com.evnetia.oynakazan.presentation.ui.contest.ContestState
import com.evnetia.oynakazan.presentation.util.groupDigits
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.test_fragment.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import kotlin.math.floor

class TestFragment : ScopedFragment() {

    internal val logger: AnalyticsTracker by inject()

    /**
     * Reads the key stored by newInstance. Missing arguments or a missing key give an empty
     * string, which onActivityCreated treats as no question.
     */
    internal val questionKey by lazy { arguments?.getString("param_question_key", "")?:"" }

    /**
     * Null when the host is not a ContestActivity. Every use goes through a safe call, so with no
     * view model the fragment shows the error state or skips the work.
     */
    private val contestVM by lazy { (activity as? ContestActivity)?.contestVM }
    /**
     * The colors resolve on first use and need an attached context, because context!! throws if
     * one is first read while detached.
     */
    private val colorTimer by lazy { ContextCompat.getColor(context!!, R.color.accentColor) }
    private val colorRightAnswer by lazy { ContextCompat.getColor(context!!, R.color.correct_answer) }
    private val colorWrongAnswer by lazy { ContextCompat.getColor(context!!, R.color.incorrect_answer) }
    private val colorEliminated by lazy { ContextCompat.getColor(context!!, R.color.eliminated_answer) }
    private val colorUnanswered by lazy { ContextCompat.getColor(context!!, R.color.unanswered) }
    private val colorAnswerTimeout by lazy { ContextCompat.getColor(context!!, R.color.answer_timeout) }

    /**
     * Number of options to draw. Each of option_0, option_1 and option_2 is wired only when
     * optionCount is greater than its index.
     */
    internal var optionCount = 0
    /**
     * When true, renderMultipleChoice and renderEliminatedChoice leave the options untouched.
     */
    internal var locked = false
    /**
     * Set once eliminated choices are drawn. It is passed negated as changeIcon, so a used
     * elimination wildcard keeps its current icon when it is disabled.
     */
    internal var choiceEliminated = false
    /**
     * Set by renderTimeUp. renderQuestion checks it to skip the countdown and the option wiring.
     */
    internal var timeUp = false
    /**
     * Set by setDoubleAnswer. While it is true and only one pick exists, the other options stay
     * clickable for a second pick.
     */
    internal var doubleAnswerSelected = false
    /**
     * Separate timestamps throttle the eliminated notice and the not-playing notice to one every
     * 2000 ms each.
     */
    private var lastPopupTime = 0L
    private var lastDisabledClickTime = 0L
    /**
     * Kept so onStop can dispose the subscription made in onStart.
     */
    private var eventSubscription: Disposable?=null
    /**
     * Sent with the extra-life request that showExtraLifePopup builds.
     */
    internal var answerIndex = 0
    internal var questionTimeMillis = 10000L
    /**
     * Full scale of the timer ring. With the defaults, 10000 ms gives 10 whole seconds against a
     * scale of 10, so the ring is full when the countdown reaches zero.
     */
    internal var progressMax = 10

    /**
     * Looked up from the activity on every read rather than cached. A failed cast or lookup is
     * logged as a failed ui event and yields null, which callers pass over with safe calls.
     */
    private val counterView: TextView?
        get() {
            return try {
                (activity as ContestActivity).smallCounterText()
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("exception", formatThrowable(e))
                bundle.putString("caller", "TestFragment->textCounter")
                logger.trackStatefulEvent("ui", bundle, ResultState.Failed)
                null
            }
        }

    /**
     * Uses the same fallback as counterView, with its own caller tag in the logged event.
     */
    private val progressIndicator: CircularProgressIndicator?
        get() {
            return try {
                (activity as ContestActivity).progressIndicator()
            } catch (e: Exception) {
                val bundle = Bundle()
                bundle.putString("exception", formatThrowable(e))
                bundle.putString("caller", "TestFragment->circularProgress")
                logger.trackStatefulEvent("ui", bundle, ResultState.Failed)
                null
            }
        }

    override fun onStart() {
        super.onStart()
        // Events are observed on the main thread because renderEliminatedChoice touches views.
        // Each onStart creates a new subscription and onStop disposes it, so eliminations are
        // drawn only while the fragment is started.
        eventSubscription = EventBus.observeOn(ChoiceEliminationUsed::class.java, AndroidSchedulers.mainThread()).subscribeBy ( onNext = { renderEliminatedChoice() } )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A screenRatio below 2.0 selects test_fragment, and 2.0 or above selects
        // test_fragment_sr20. Both layouts must provide the view ids this class reaches through
        // synthetic properties.
        return if (screenRatio<2.0) inflater.inflate(R.layout.test_fragment, container,false) else inflater.inflate(R.layout.test_fragment_sr20,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Mirrors the view model's counters into the labels for this fragment's lifetime. A null
        // count clears the label text.
        contestVM?.let { vm ->
            vm.userCounts.observe(this, Observer {
                // The "current / total" label changes only when both parts are non-blank, so a
                // half-filled pair leaves the previous text in place.
                if (it.first.isNotBlank() && it.second.isNotBlank()) {
                    text_user_count.text =
                            "${it.first} / ${it.second}"
                }
            })

            vm.extraLifeCount.observe(this, Observer {
                text_ekstra_can_count.text =
                        it?.toString()
            })

            vm.multipleChoiceCount.observe(this, Observer {
                text_cift_cevap_count.text =
                        it?.toString()
            })

            vm.choiceEliminationCount.observe(this, Observer {
                text_eleme_count.text =
                        it?.toString()
            })
        }

        // A question needs both its model in the persistent session and its encrypted value in the
        // non-persistent session under the same non-blank key.
        contestVM?.let { vm ->

            val questionModel = vm.persSession.questionModels[questionKey]

            val encryptedQuestion =  vm.nonPersSession.questionValues[questionKey]

            val questionAvailable = questionKey.isNotBlank() && questionModel!= null && encryptedQuestion != null

            if (questionAvailable) {
                layout_options.show()

                // Both values were null-checked in questionAvailable just above, so the assertions
                // hold at this point.
                launch { questionLoadCoroutine(vm, encryptedQuestion!!, questionModel!!, this@TestFragment) }
            }
            else {
                // When anything is missing, the key and both looked-up values are logged as a
                // cancelled ui event before the error state is shown.
                val bundle = Bundle()
                bundle.putString("caller", "TestFragment")
                bundle.putString("data", "questionKey:$questionKey, showQuestionModel:$questionModel, encryptedQuestion:$encryptedQuestion")
                logger.trackStatefulEvent("ui", bundle, ResultState.Cancelled)
                showErrorState()
            }
        } ?: showErrorState()

        // The screen view is logged only while an activity is attached.
        activity?.let { logger.trackScreen(it, "Test Screen") }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart, so a stopped fragment ignores elimination events.
        eventSubscription?.dispose()
    }


    /**
     * Hides the options, replaces the question text with the error string and greys both wildcards
     * without animation, so none of them can be used.
     */
    internal fun showErrorState() {

        layout_options.hide()
        text_question.text = getString(R.string.error)
        enableMultipleChoiceWildcard(enable = false, changeIcon = true, animate = false)
        enableChoiceEliminationWildcard(enable = false, changeIcon = true, animate = false)
    }

    /**
     * Expects questionModel.options to hold an entry for every index below optionCount, up to
     * index 2. selectedAnswerList holds the picks already made for this question; null or empty
     * means there are none.
     */
    internal fun renderQuestion(questionModel: DecryptedQuestionModel, playerContestState: PlayerContestState, selectedAnswerList: List<Int>?) {
        logger.trackStateChange("ui", "TestFragment->renderQuestion", ResultState.Empty)

        // Resets the ring to zero and shows the whole seconds before the first tick.
        initCountdown()

        // A question whose time has already run out skips the countdown and the option wiring and
        // goes straight to the ended handling.
        if (timeUp) {
            renderTimeUp()
            launch {
                renderQuestionEnded()
            }
        }
        else {

            launch {
                // One tick per second; the first tick also waits out the sub-second remainder
                val timeStartSeconds = floor(questionTimeMillis.toDouble()/1000.0).toInt()
                // For example, 9500 ms gives 9 whole seconds. The loop renders 9 down to 0,
                // waiting 1500 ms after 9 and 1000 ms after each of 8 to 1, which totals 9500 ms.
                // No wait follows the 0 tick.
                for (i in timeStartSeconds downTo 0 step 1) {
                    renderCountdown(i)

                    if (i == timeStartSeconds)
                        delay(1000 + questionTimeMillis%1000)
                    else if (i > 0) delay(1000)
                }
                // After the last tick, time is marked up and the question is closed whether or not
                // the player answered.
                renderTimeUp()
                renderQuestionEnded()
            }


       // The three option blocks follow the same pattern with the indices swapped. They run only
       // in the branch where time had not run out when renderQuestion was called.
       if (optionCount > 0 && !timeUp) {
            // Eliminated and not-playing players see the option drawn as eliminated. A tap only
            // gives a throttled notice and never makes a choice.
            if (playerContestState.isNotPlaying() && !timeUp) {
                option_0.showEliminatedOption(questionModel.options[0],!timeUp)
                option_0.setOnOptionClickListener {
                    if (playerContestState == PlayerContestState.Eliminated)
                        showEliminatedNotice()
                    else if (playerContestState == PlayerContestState.NotPlaying)
                        showNotPlayingState(true)
                }
            }
           else {
                option_0.showIdleOption(questionModel.options[0],!timeUp)
                // The first tap locks the answer. The tapped option is drawn as chosen, the other
                // options and both wildcards are disabled, the single index goes to the view model
                // and the lock sound plays.
                if (selectedAnswerList.isNullOrEmpty()) {
                    option_0.setOnOptionClickListener {
                        option_0.updateState(
                            ContestState.Content, 0L, "", 0
                        )
                        option_1.setInteractive(false)
                        option_2.setInteractive(false)
                        enableMultipleChoiceWildcard(false,changeIcon = true, animate = false)
                        // changeIcon is !choiceEliminated, so an elimination wildcard that was
                        // already used keeps its icon.
                        enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)
                        contestVM?.chooseOption(listOf(0), questionKey)
                        playSound(TestSound.Locked)
                    }
                }
                else if (selectedAnswerList.contains(0)) {
                    option_0.updateState(
                        ContestState.Content, 0L, "", 0
                    )

                    if ((doubleAnswerSelected && selectedAnswerList.size == 2) || !doubleAnswerSelected) {
                        option_1.setInteractive(false)
                        option_2.setInteractive(false)
                    }
                    enableMultipleChoiceWildcard(false,changeIcon = true, animate = false)
                    enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)
                }
                else {
                    // An option that is not among the existing picks is locked out.
                    option_0.setInteractive(false)
                }
            }
        }

        // Option 1 gets the same handling, with options 0 and 2 as the others.
        if (optionCount > 1 && !timeUp) {
            if (playerContestState.isNotPlaying() && !timeUp) {
                option_1.showEliminatedOption(questionModel.options[1],!timeUp)
                option_1.setOnOptionClickListener {
                    if (playerContestState == PlayerContestState.Eliminated)
                        showEliminatedNotice()
                    else if (playerContestState == PlayerContestState.NotPlaying)
                        showNotPlayingState(true)
                }
            }
            else {
                option_1.showIdleOption(questionModel.options[1],!timeUp)
                if (selectedAnswerList.isNullOrEmpty()) {
                    option_1.setOnOptionClickListener {
                        option_1.updateState(
                            ContestState.Content, 0L, "", 0
                        )
                        option_0.setInteractive(false)
                        option_2.setInteractive(false)

                        enableMultipleChoiceWildcard(false,changeIcon = true, animate = false)
                        enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)

                        contestVM?.chooseOption(listOf(1), questionKey)

                        playSound(TestSound.Locked)
                    }
                }
                else if (selectedAnswerList.contains(1)) {
                    option_1.updateState(
                        ContestState.Content, 0L, "", 0
                    )

                    if ((doubleAnswerSelected && selectedAnswerList.size == 2) || !doubleAnswerSelected) {
                        option_0.setInteractive(false)
                        option_2.setInteractive(false)
                    }
                    enableMultipleChoiceWildcard(false,changeIcon = true, animate = false)
                    enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)

                }
                else {
                    option_1.setInteractive(false)
                }
            }
        }

        // Option 2 gets the same handling, with options 0 and 1 as the others.
        if (optionCount > 2 && !timeUp) {
            if (playerContestState.isNotPlaying() && !timeUp) {
                option_2.showEliminatedOption(questionModel.options[2],!timeUp)
                option_2.setOnOptionClickListener {
                    if (playerContestState == PlayerContestState.Eliminated)
                        showEliminatedNotice()
                    else if (playerContestState == PlayerContestState.NotPlaying)
                        showNotPlayingState(true)
                }
            }
            else  {
                option_2.showIdleOption(questionModel.options[2],!timeUp)

                if (selectedAnswerList.isNullOrEmpty()) {
                    option_2.setOnOptionClickListener {
                        option_2.updateState(
                            ContestState.Content, 0L, "", 0
                        )
                        option_0.setInteractive(false)
                        option_1.setInteractive(false)
                        enableMultipleChoiceWildcard(false,changeIcon = true, animate = false)
                        enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)
                        contestVM?.chooseOption(listOf(2), questionKey)

                        playSound(TestSound.Locked)
                    }
                }
                else if (selectedAnswerList.contains(2)) {
                    option_2.updateState(
                        ContestState.Content, 0L, "", 0
                    )

                    if ((doubleAnswerSelected && selectedAnswerList.size == 2) || !doubleAnswerSelected) {
                        option_0.setInteractive(false)
                        option_1.setInteractive(false)
                    }
                    enableMultipleChoiceWildcard(false,changeIcon = true, animate = false)
                    enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)
                }
                else {
                    option_2.setInteractive(false)
                }
            }
        }
        }

    }

    /**
     * Runs once time is up. It disables all options and both wildcards. The double-answer icon
     * changes only if that wildcard was not selected.
     */
    private suspend fun renderQuestionEnded() {
        logger.trackStateChange("ui", "TestFragment->renderQuestionEnded", ResultState.Empty)

        option_0.setInteractive(false)
        option_1.setInteractive(false)
        option_2.setInteractive(false)
        enableMultipleChoiceWildcard(false,changeIcon = !doubleAnswerSelected, animate = false)
        enableChoiceEliminationWildcard(false,!choiceEliminated, animate = false)

        // A final outcome is recorded here only for players still in the Playing state.
        contestVM?.let { vm ->
            if (vm.persSession.playerContestState == PlayerContestState.Playing) {
                val temporaryIndices = vm.getTemporaryIndexes(questionKey)
                val savedIndices = vm.getSavedIndexes(questionKey)

                // Without the double-answer wildcard and with no saved pick, the question is
                // recorded as unanswered.
                if (vm.persSession.multipleChoiceUsed[questionKey] != true && savedIndices.isEmpty()) {
                    vm.updatePlayerContestState(PlayerContestState.Unanswered, questionKey)
                }
                else if (vm.persSession.multipleChoiceUsed[questionKey] == true && temporaryIndices.size != 2) {
                    setDoubleAnswer(false)

                    val bundle = Bundle()
                    bundle.putInt("quantity", temporaryIndices.size)
                    logger.trackEvent("double_answer_cancel", bundle)

                    if (temporaryIndices.isNotEmpty())
                        vm.chooseOption(temporaryIndices, questionKey)
                    else
                        vm.updatePlayerContestState(PlayerContestState.Unanswered, questionKey)
                }
            }
        }

        // Waits 2000 ms so the time-up message stays visible, then asks the activity to hide the
        // test view.
        delay(2000L)

        (activity as ContestActivity).showTestView(false, "",true)

    }

    /**
     * answerStats and optionsText must each hold at least three entries, because indexes 0 to 2
     * are read unconditionally.
     */
    internal fun renderAnswer(answerModel : ShowCorrectAnswerModel, optionsText: List<String>) {
        logger.trackStateChange("ui", "TestFragment->renderAnswer", ResultState.Empty)

        contestVM?.let {

            // Each vote share is count * 100 / total in Long integer math, so it is truncated.
            // Stats 1, 1, 1 give 33% each, and a total of 0 gives 0% for every option.
            val totalVotes = answerModel.answerStats.sum()
            val isOptionSelected = it.isOptionSelected(questionKey, answerModel.answerIndex)
            val isSavedIndexNotEmpty = it.getSavedIndexes(questionKey).isNotEmpty()
            val playerContestState = it.persSession.playerContestState
            // Branches are tested in order: a correct pick while playing; eliminated with this
            // question among the unanswered ones; playing without the correct pick; eliminated
            // with a wrong saved pick; not playing. Any other case, such as eliminated with no
            // saved pick, gets the neutral display.
            if (isOptionSelected && playerContestState == PlayerContestState.Playing)
                renderCorrectAnswer()
            else if (playerContestState == PlayerContestState.Eliminated && it.persSession.unansweredQuestions.contains(questionKey)) {
                renderNoAnswer()
                showExtraLifePopup()
            }
            else if (playerContestState == PlayerContestState.Playing && !isOptionSelected) {
                renderNoAnswer()
                showExtraLifePopup()
            }
            else if (!isOptionSelected && ((playerContestState == PlayerContestState.Eliminated && isSavedIndexNotEmpty))) {
                renderWrongAnswer()
                showExtraLifePopup()
            }
            else if (playerContestState == PlayerContestState.NotPlaying) {
                // showNotPlayingState marks the notice shown, so the full not-playing message
                // appears only the first time.
                if (!it.isNotPlayingNoticeShown)
                    showNotPlayingState()
            }
            else
                renderNeutralState()

            val savedIndices= it.getSavedIndexes(questionKey)

            val isAnswerIndexInSavedIndices = savedIndices.contains(answerModel.answerIndex)

            // With no saved picks, the correct option is Empty and the rest are Idle. Otherwise
            // the correct option is Empty. If the saved picks include it, the rest are Loading; if
            // not, each wrong pick is Error and the others are Loading. For example, correct 1
            // with saved [2] gives 0 Loading, 1 Empty and 2 Error.
            val contentState0 = when {
                savedIndices.isEmpty() ->  if (answerModel.answerIndex==0) ContestState.Empty  else ContestState.Idle
                answerModel.answerIndex==0 -> ContestState.Empty
                isAnswerIndexInSavedIndices ->  ContestState.Loading
                savedIndices.contains(0) -> ContestState.Error
                else -> ContestState.Loading
            }

            val contentState1 = when {
                savedIndices.isEmpty() ->  if (answerModel.answerIndex==1) ContestState.Empty  else ContestState.Idle
                answerModel.answerIndex==1 -> ContestState.Empty
                isAnswerIndexInSavedIndices -> ContestState.Loading
                savedIndices.contains(1) -> ContestState.Error
                else -> ContestState.Loading
            }

            val contentState2 =  when {
                savedIndices.isEmpty() -> if (answerModel.answerIndex==2 ) ContestState.Empty  else ContestState.Idle
                answerModel.answerIndex==2 -> ContestState.Empty
                isAnswerIndexInSavedIndices ->  ContestState.Loading
                savedIndices.contains(2) -> ContestState.Error
                else -> ContestState.Loading
            }

            option_0.updateState(contentState0, answerModel.answerStats[0].toLong(), groupDigits(answerModel.answerStats[0].toString(),","), if (totalVotes == 0L) 0 else (answerModel.answerStats[0].toLong() * 100/totalVotes).toInt(), optionsText[0])
            option_1.updateState(contentState1, answerModel.answerStats[1].toLong(), groupDigits(answerModel.answerStats[1].toString(),","), if (totalVotes == 0L) 0 else (answerModel.answerStats[1].toLong() * 100/totalVotes).toInt(), optionsText[1])
            option_2.updateState(contentState2, answerModel.answerStats[2].toLong(), groupDigits(answerModel.answerStats[2].toString(),","), if (totalVotes == 0L) 0 else (answerModel.answerStats[2].toLong() * 100/totalVotes).toInt(), optionsText[2])
        }

        // Waits the view model's remainingWinnerTime for the answer's server time, then hides the
        // test view. Without a view model the view is hidden at once.
        launch {
            contestVM?.let {
                val waitingTime = it.remainingWinnerTime(answerModel.getServerTimeOrZero())
                delay(waitingTime)
            }

            (activity as ContestActivity).showTestView(false, "",true)
        }
    }

    /**
     * Replaces the option click listeners with SelectFirstOption, SelectSecondOption and
     * SelectThirdOption, but only for players still playing and options that are not locked. The
     * appearance of the options is not changed here.
     */
    internal fun renderMultipleChoice() {
        logger.trackStateChange("ui", "TestFragment->renderMultipleChoice", ResultState.Empty)

        contestVM?.let { vm ->
            if (!vm.persSession.playerContestState.isNotPlaying()) {
                if (optionCount > 0 && !locked) {
                    option_0.setOnOptionClickListener(SelectFirstOption(vm, this))
                }

                if (optionCount > 1 && !locked) {
                    option_1.setOnOptionClickListener(SelectSecondOption(vm,this))
                }

                if (optionCount > 2 && !locked) {
                    option_2.setOnOptionClickListener(SelectThirdOption(vm,this))
                }
            }
        }
    }

    /**
     * Driven by ChoiceEliminationUsed events. It does nothing when this question has no eliminated
     * entry or the options are locked.
     */
    internal fun renderEliminatedChoice() {
        logger.trackStateChange("ui", "TestFragment->renderEliminatedChoice", ResultState.Empty)

        contestVM?.let {
            val eliminatedChoices = it.persSession.eliminatedChoices[questionKey]
            if (eliminatedChoices != null && !locked) {
                choiceEliminated = true
                // Each listed index from 0 to 2 is drawn as Idle with a value of 100. Any other
                // index value matches no branch and is ignored.
                for (choice in eliminatedChoices.eliminatedChoiceIndexes) {
                    when (choice.toInt()) {
                        0 -> option_0.updateState(ContestState.Idle, 0L, "", 100)
                        1 -> option_1.updateState(ContestState.Idle, 0L, "", 100)
                        2 -> option_2.updateState(ContestState.Idle, 0L, "", 100)
                    }
                }
            }
        }
    }

    private fun initCountdown() {
        // Starts the ring empty against progressMax.
        progressIndicator?.setProgress(0.0, progressMax.toDouble())
        counterView?.let {
            it.show()
        }
        counterView?.text = floor(questionTimeMillis.toDouble()/1000.0).toString()

    }

    /**
     * Progress grows as time falls. With progressMax 10 and 7 seconds remaining, the ring shows 3
     * of 10.
     */
    private fun renderCountdown(remaining: Int) {
        counterView?.let {
            it.show()
        }

        progressIndicator?.setProgress(progressMax - remaining.toDouble(), progressMax.toDouble())

        val playerContestState = contestVM?.persSession?.playerContestState

        // Players who are not playing see the ring in the eliminated color instead of the timer
        // color.
        progressIndicator?.setProgressColor(
                if (playerContestState != null && playerContestState.isNotPlaying()) colorEliminated else colorTimer)
        counterView?.text = remaining.toString()

        // The tick sound plays only on the last three seconds: 3, 2 and 1.
        if (remaining in 1..3)
            playSound(TestSound.CountdownTick)

    }

    private fun renderTimeUp() {
        // Set before any UI change, so a later renderQuestion call skips the countdown.
        timeUp = true

        counterView?.let {
            it.makeInvisible()
        }

        progressIndicator?.setProgress(progressMax.toDouble(), progressMax.toDouble())

        showMessage(getString(R.string.sure_bitti), colorAnswerTimeout)
        playSound(TestSound.Timeout)
    }

    /**
     * The result renderers share a pattern: hide the counter, fill the ring and recolor it.
     * Correct, wrong and no-answer also show a toast and play a sound, while renderNeutralState
     * does neither.
     */
    private fun renderCorrectAnswer() {
        counterView?.let {
            it.makeInvisible()
        }

        progressIndicator?.setProgress(progressMax.toDouble(), progressMax.toDouble())
        progressIndicator?.setProgressColor(colorRightAnswer)

        showMessage(getString(R.string.dogru_cevap), colorRightAnswer)
        playSound(TestSound.CorrectAnswer)
    }

    private fun renderWrongAnswer() {
        counterView?.let {
            it.makeInvisible()
        }

        progressIndicator?.setProgress(progressMax.toDouble(), progressMax.toDouble())
        progressIndicator?.setProgressColor(colorWrongAnswer)

        showMessage(getString(R.string.yanlis_cevap), colorWrongAnswer)
        playSound(TestSound.IncorrectAnswer)
    }

    private fun renderNoAnswer() {
        counterView?.let {
            it.makeInvisible()
        }

        progressIndicator?.setProgress(progressMax.toDouble(), progressMax.toDouble())
        progressIndicator?.setProgressColor(colorUnanswered)

        showMessage(getString(R.string.cevap_veremediniz), colorUnanswered)
        playSound(TestSound.IncorrectAnswer)
    }

    private fun renderNeutralState() {
        counterView?.let {
            it.makeInvisible()
        }

        progressIndicator?.setProgress(progressMax.toDouble(), progressMax.toDouble())
        progressIndicator?.setProgressColor(colorEliminated)
    }

    private fun showEliminatedNotice() {
        // Shows at most one notice every 2000 ms, however often the disabled options are tapped.
        if (System.currentTimeMillis() > lastPopupTime + 2000L) {
            playSound(TestSound.ClickDisabled)
            showMessage(getString(R.string.elendiniz), colorEliminated)
            lastPopupTime = System.currentTimeMillis()
        }
    }

    private fun showNotPlayingState(popup: Boolean = false) {
        // Records in the view model that the notice was shown, which renderAnswer checks. With
        // popup true it shows only a throttled toast. Otherwise it shows the full not-playing
        // display with its sound.
        contestVM?.isNotPlayingNoticeShown = true

        if (popup) {
            if (System.currentTimeMillis() > lastDisabledClickTime + 2000L) {
                playSound(TestSound.ClickDisabled)
                showMessage(getString(R.string.oyunda_degilsiniz), colorEliminated)
                lastDisabledClickTime = System.currentTimeMillis()
            }
        }
        else {
            counterView?.let {
                it.makeInvisible()
            }

            progressIndicator?.setProgress(progressMax.toDouble(), progressMax.toDouble())
            progressIndicator?.setProgressColor(colorEliminated)

            showMessage(getString(R.string.oyunda_degilsiniz), colorEliminated)
            playSound(TestSound.Eliminated)
        }
    }

    private fun showExtraLifePopup() {
        // Starts 2000 ms after the result so it follows the result message. The extra-life request
        // carries the current time, answerIndex and this questionKey.
        launch {
            delay(2000)

            contestVM?.let {

                val extraLifeCount = it.extraLifeCount.value

                // The extra-life offer needs a usable extra life, a positive count and unblocked
                // wildcards. A count below 1 or blocked wildcards show only the short popup. A
                // null count with wildcards open shows nothing.
                if (it.persSession.isExtraLifeUsable() && extraLifeCount!= null && extraLifeCount > 0L && !it.persSession.wildcardsBlocked) {

                    (activity as ContestActivity).useExtraLifeDialog.show(
                            extraLifeCount,
                            5000L,
                            ExtraHealthRequestModel(System.currentTimeMillis(), answerIndex, questionKey)
                    )

                    (activity as ContestActivity).showElendinPopup(true, 6500L)
                } else if ((extraLifeCount!= null && extraLifeCount<1) || it.persSession.wildcardsBlocked) {
                    (activity as ContestActivity).showElendinPopup(true, 2166L)
                }

            }
        }
    }

    /**
     * When enabled, shows the active icon, greys the label and attaches a WildcardClickListener
     * built with the same flags. When disabled, removes the listener and resets the label color,
     * then either runs the animation coroutine or, without animation, greys the icon only if
     * changeIcon. Without a view model nothing changes.
     */
    internal fun enableMultipleChoiceWildcard(enable: Boolean, changeIcon: Boolean, animate: Boolean) {
        logger.trackStateChange("ui", "TestFragment->enableMultipleChoiceWildcard, enable:$enable, changeIcon:$changeIcon, animate:$animate", ResultState.Empty)

        contestVM?.let { vm ->

            if (enable) {

                image_wildcard_cift_cevap.setImageResource(R.drawable.double_answer_big_starless)
                image_wildcard_cift_cevap.isClickable = false
                text_wildcard_cift_cevap.setTextColor(ContextCompat.getColor(context!!, R.color.grayish))

                image_wildcard_cift_cevap.setOnClickListener(WildcardClickListener(vm,this, enable, animate, changeIcon))
            } else {

                if (animate) {
                    launch { multipleChoiceWildcardCoroutine(animate) }
                }
                else {
                    if (changeIcon)
                        image_wildcard_cift_cevap.setImageResource(R.drawable.double_answer_big_starless_gray)
                }

                text_wildcard_cift_cevap.setTextColor(ContextCompat.getColor(context!!, R.color.text_label))

                image_wildcard_cift_cevap.isClickable = false
                image_wildcard_cift_cevap.setOnClickListener(null)
            }

        }
    }

    /**
     * selected defaults to true. It updates the flag, and selecting also switches the wildcard
     * layout. In both cases the view model is told through onMultipleChoiceUsed. Deselecting does
     * not restore the layout here.
     */
    internal fun setDoubleAnswer(selected: Boolean = true) {
        contestVM?.let {
            if (selected) {
                doubleAnswerSelected= true
                setMultipleChoiceWildcardState(true)
            }  else {
                doubleAnswerSelected= false
            }
            it.onMultipleChoiceUsed(questionKey, selected)
        }
    }

    /**
     * Switches the bottom wildcard constraints to the selected or the initial layout and animates
     * the bounds over 350 ms.
     */
    private fun setMultipleChoiceWildcardState(selected: Boolean) {

        if (selected) {
            val newConstraintSet = ConstraintSet()
            newConstraintSet.clone(context!!, R.layout.test_bottom_wildcard_state_double_answer_selected)

            newConstraintSet.applyTo(layout_bottom_wildcard_root)

            // After a 350 ms delay, the static image is hidden and the Lottie animation is shown
            // and played. The initial layout restores the image immediately.
            launch {
                delay(350L)
                image_wildcard_cift_cevap?.let { it.makeInvisible() }
                lottie_wildcard_cift_cevap?.let { it.show()}
                lottie_wildcard_cift_cevap?.playAnimation()
            }
        }
        else {
            val newConstraintSet = ConstraintSet()
            newConstraintSet.clone(context!!, R.layout.test_bottom_wildcard_state_initial)
            newConstraintSet.applyTo(layout_bottom_wildcard_root)

            image_wildcard_cift_cevap?.let { it.show() }
            lottie_wildcard_cift_cevap?.let { it.makeInvisible() }
        }

        val transition = ChangeBounds()
        transition.setDuration(350L)

        TransitionManager.beginDelayedTransition(layout_bottom_wildcard_root, transition)
    }

    /**
     * Mirrors enableMultipleChoiceWildcard for the elimination wildcard. Here the label color and
     * icon change only in the non-animated branch, leaving both to eliminationWildcardCoroutine
     * when animating.
     */
    internal fun enableChoiceEliminationWildcard(enable: Boolean, changeIcon: Boolean, animate: Boolean) {
        logger.trackStateChange("ui", "TestFragment->enableChoiceEliminationWildcard, enable:$enable, changeIcon:$changeIcon, animate:$animate", ResultState.Empty)

        contestVM?.let { vm ->
            if (enable) {
                image_wildcard_eleme.setImageResource(R.drawable.eliminate_answer_big_starless)
                image_wildcard_eleme.isClickable = false
                text_wildcard_eleme.setTextColor(ContextCompat.getColor(context!!, R.color.grayish))

                image_wildcard_eleme.setOnClickListener(ChoiceEliminationClickListener(vm,this, enable, animate, changeIcon))
            } else {
                if (animate) {
                    launch { eliminationWildcardCoroutine(animate) }
                }
                else {
                    text_wildcard_eleme.setTextColor(ContextCompat.getColor(context!!, R.color.text_label))
                    if (changeIcon) {
                        image_wildcard_eleme.setImageResource(R.drawable.eliminate_answer_big_starless_gray)
                    }
                }

                image_wildcard_eleme.isClickable = false
                image_wildcard_eleme.setOnClickListener(null)
            }

        }
    }

    /**
     * Delegates to the host activity, which must be a ContestActivity for the cast to succeed.
     */
    internal fun playSound(sound: TestSound) {
        (activity as ContestActivity).playTestSound(sound)
    }

    /**
     * Shows the caption as a colored toast through the same ContestActivity cast.
     */
    private fun showMessage(caption: String, color: Int) {
        (activity as ContestActivity).showToast(caption,color)
    }

    companion object {
        
        /**
         * Stores the key under the argument name that questionKey reads, so a fragment made
         * another way has an empty key and shows the error state.
         */
        fun newInstance(questionKey: String): TestFragment {
            val fragment = TestFragment()
            val args = Bundle()
            args.putString("param_question_key", questionKey)
            fragment.arguments = args
            return fragment
        }
    }
}
