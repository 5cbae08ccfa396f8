/*
 * Runs the SMS code confirmation step of the entrance flow. The user types the code into a PinView
 * and taps the confirm button to send it, or taps the resend text to request a new SMS with the
 * phone data kept in the activity-shared EntranceViewModel. Three LiveData streams observed in
 * onActivityCreated drive the screen: expiresAt restarts a one-second countdown label, while
 * demandSmsResult and confirmSmsResult move the inputs and confirm button between locked-loading
 * and idle and show red snackbars on errors. A successful confirmation either starts the home
 * activity or opens the create-profile screen, and the container callbacks keep the back icon in
 * BACK mode.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.smsconfirmation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.chaos.view.PinView
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.createProfileScreen
import com.evnetia.oynakazan.presentation.navigation.entranceContainer
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceViewModel
import com.evnetia.oynakazan.presentation.ui.home.home.createIntent
import com.evnetia.oynakazan.presentation.ui.screenWidth
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.util.formatSeconds
import com.evnetia.oynakazan.presentation.widget.ButtonState
import com.evnetia.oynakazan.presentation.widget.ButtonStateful
import com.oynakazanapp.android.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.concurrent.TimeUnit

/**
 * Implements StringResourceProvider for the stringResource call on the error branches, and
 * ContainerFragment so the stack manager can call onBackSelected, onBeforeShow and onSelected.
 */
class SmsConfirmationFragment : Fragment(), StringResourceProvider,
    FragmentContainerStackManager.ContainerFragment {

    /**
     * Injected lazily through Koin and used for click, login and screen events.
     */
    private val logger: AnalyticsTracker by inject()
    /**
     * sharedViewModel scopes the instance to the host activity, so values such as lastUsedPhone
     * are shared with other fragments of that activity and outlive this fragment's view.
     */
    private val entranceViewModel: EntranceViewModel by sharedViewModel()

    /**
     * Handle of the running countdown. It is replaced on each expiresAt change after the old one
     * is disposed, and disposed again in onDestroyView, so at most one timer writes the label.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Only puts the back icon in BACK mode, the same as onBeforeShow and onSelected.
     */
    override fun onBackSelected() {
        val iconController = (activity as? FragmentContainerStackManager.IconController)
        iconController?.showIcon(mode = FragmentContainerStackManager.BackMode.BACK)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sms_confirmation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of the three PinView calls looks the view up again; together they enable animation,
        // size the cells and hide the cursor.
        view.findViewById<PinView>(R.id.pinview).setAnimationEnable(true)
        // Splits the screen width left after two fixed dp insets into four equal cells. For a 1080
        // px screen where the insets come to 342 and 24 px, each cell gets 714 / 4, about 178 px.
        view.findViewById<PinView>(R.id.pinview)
            .setItemWidth(((context!!.screenWidth - 114.dpToPx() - 8.dpToPx()) / 4))
        view.findViewById<PinView>(R.id.pinview).setCursorVisible(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner removes this observer when the view is destroyed, and
        // a recreated view receives the latest expiry again when it re-observes.
        entranceViewModel.expiresAt.observe(viewLifecycleOwner, Observer { expiresAtSeconds ->
            timerDisposable?.dispose() // prior timer

            // expiresAt is in epoch seconds. With 60 700 ms remaining, seconds is 60, because Long
            // division truncates toward zero.
            val difMillis = (expiresAtSeconds * 1000L) - System.currentTimeMillis()
            val seconds = difMillis / 1000L
            // An expired or already-past time shows 0 at once and starts no timer.
            if (seconds <= 0) {
                requireView().findViewById<AppCompatTextView>(R.id.text_kalan_sure).text =
                    getString(R.string.kalan_sure, "0")
            } else {
                // Emits 1 through seconds, the first at once and then one per second on RxJava's
                // computation scheduler. With seconds = 60 the label reads 59, 58 and so on,
                // reaching 0 on the 60th tick, and then the stream completes. observeOn moves each
                // tick to the main thread before it touches the view.
                timerDisposable = Observable.intervalRange(
                    1L, // start
                    seconds, // count
                    0L, // delay
                    1L, // step
                    TimeUnit.SECONDS
                ).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            requireView().findViewById<AppCompatTextView>(R.id.text_kalan_sure).text =
                                getString(R.string.kalan_sure, "0")
                        },
                        onNext = { passedSecondsCount ->
                            requireView().findViewById<AppCompatTextView>(R.id.text_kalan_sure).text =
                                getString(
                                    R.string.kalan_sure,
                                    formatSeconds(seconds - passedSecondsCount)
                                )
                        }
                    )
            }
        })
        // Tracks the resend request. Each state also drives the confirm button, so the button
        // shows loading while a new SMS is being requested.
        entranceViewModel.demandSmsResult.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is UIResultState.Loading -> {
                    // Locks the resend link and the code input until a result arrives.
                    setInputsLocked(true)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.LOADING
                }
                is UIResultState.Success -> {
                    // Both success and failure unlock the inputs; only Loading keeps them locked.
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.IDLE
                }

                is UIResultState.Error -> {
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.IDLE
                    // context?.let skips the snackbar when the fragment is detached, although the
                    // inputs and button have already been reset above.
                    context?.let { context ->
                        when (val throwable = result.throwable) {
                            is ErrorResourceException -> {
                                // These inner checks run only when the throwable is an
                                // ErrorResourceException; any other throwable falls to the generic
                                // error text below.
                                when (throwable) {
                                    is InvalidArgumentException -> {
                                        // The key matches the tag passed to
                                        // requestSmsVerification, so only the phone field's
                                        // validation message is shown. A missing key gives the
                                        // generic invalid-argument text.
                                        val tag = getString(R.string.tag_phone)
                                        val errorText =
                                            throwable.argumentValidationResponseMap[tag]?.let { result ->
                                                result.buildText(context)
                                            }
                                        Snackbar.make(
                                            view!!,
                                            errorText ?: getString(R.string.invalid_argument_exception),
                                            Snackbar.LENGTH_SHORT
                                        ).setSnackbarBackgroundColor(
                                            ContextCompat.getColor(context, R.color.saturated_red)
                                        ).show()
                                    }
                                    is ApiErrorException -> {
                                        // Prefers the server's message and falls back to the
                                        // generic API error text when that message is blank.
                                        Snackbar.make(
                                            view!!,
                                            if (throwable.apiErrorModel.message.isNotBlank()) throwable.apiErrorModel.message
                                            else getString(R.string.api_error_exception),
                                            Snackbar.LENGTH_SHORT
                                        ).setSnackbarBackgroundColor(
                                            ContextCompat.getColor(context, R.color.saturated_red)
                                        ).show()
                                    }
                                    else -> {
                                        // Resolves the exception's error string resource against
                                        // the current context.
                                        Snackbar.make(
                                            view!!,
                                            stringResource(throwable.errorStringResource as Int).resolve(context),
                                            Snackbar.LENGTH_SHORT
                                        ).setSnackbarBackgroundColor(
                                            ContextCompat.getColor(context, R.color.saturated_red)
                                        ).show()
                                    }
                                }
                            }
                            else -> {
                                Snackbar.make(
                                    view!!,
                                    getString(R.string.error),
                                    Snackbar.LENGTH_SHORT
                                ).setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                            }
                        }
                    }
                }
                is UIResultState.Empty -> {
                    // Empty is treated as an unexplained failure: the inputs are unlocked and the
                    // generic error is shown.
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.IDLE
                    Snackbar.make(
                        view!!,
                        getString(R.string.error),
                        Snackbar.LENGTH_SHORT
                    ).setSnackbarBackgroundColor(
                        ContextCompat.getColor(context!!, R.color.saturated_red)
                    ).show()
                }
            }
        })
        // A resend tap logs a click, clears the typed code and repeats the last SMS request with
        // the values kept in the view model. Its outcome arrives through the demandSmsResult
        // observer above.
        requireView().findViewById<AppCompatTextView>(R.id.text_tekrar_gonder).setOnClickListener {
            logger.trackEvent("click", Bundle().apply {
                putString("item_name", "tekrar_sms_gonder")
            })
            requireView().findViewById<PinView>(R.id.pinview).text?.clear()
            entranceViewModel.requestSmsVerification(
                entranceViewModel.lastUsedCountryCode,
                entranceViewModel.lastUsedPhone,
                getString(R.string.tag_phone),
                entranceViewModel.lastUsedInviteCode
            )
        }
        // Tracks the code check started by the confirm button below.
        entranceViewModel.confirmSmsResult.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is UIResultState.Loading -> {
                    setInputsLocked(true)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.LOADING
                }
                is UIResultState.Success -> {
                    // The login event is logged on every successful confirmation, before
                    // navigation.
                    logger.trackEvent("login", Bundle().apply {
                        putString("method", "sms")
                    })
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.IDLE

                    // When data is true the user goes to the home activity. Otherwise the entrance
                    // activity shows the create-profile screen.
                    if (result.data) startActivity(context!!.createIntent(true))
                    else (activity as? EntranceActivity)?.openFragment(
                        createProfileScreen,
                        entranceContainer
                    )
                }
                is UIResultState.Error -> {
                    // Handles errors the same way as the resend request, except that the
                    // validation lookup below uses the SMS code tag.
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.IDLE
                    context?.let { context ->
                        when (val throwable = result.throwable) {
                            is ErrorResourceException -> {
                                when (throwable) {
                                    is InvalidArgumentException -> {
                                        // Matches the tag that the confirm click listener below
                                        // passes to confirmSms.
                                        val tag = getString(R.string.tag_sms_code)
                                        val errorText =
                                            throwable.argumentValidationResponseMap[tag]?.let { result ->
                                                result.buildText(context)
                                            }
                                        Snackbar.make(
                                            view!!,
                                            errorText ?: getString(R.string.invalid_argument_exception),
                                            Snackbar.LENGTH_SHORT
                                        ).setSnackbarBackgroundColor(
                                            ContextCompat.getColor(context, R.color.saturated_red)
                                        ).show()
                                    }
                                    is ApiErrorException -> {
                                        Snackbar.make(
                                            view!!,
                                            if (throwable.apiErrorModel.message.isNotBlank()) throwable.apiErrorModel.message
                                            else getString(R.string.api_error_exception),
                                            Snackbar.LENGTH_SHORT
                                        ).setSnackbarBackgroundColor(
                                            ContextCompat.getColor(context, R.color.saturated_red)
                                        ).show()
                                    }
                                    else -> {
                                        Snackbar.make(
                                            view!!,
                                            stringResource(throwable.errorStringResource as Int).resolve(context),
                                            Snackbar.LENGTH_SHORT
                                        ).setSnackbarBackgroundColor(
                                            ContextCompat.getColor(context, R.color.saturated_red)
                                        ).show()
                                    }
                                }
                            }
                            else -> {
                                Snackbar.make(
                                    view!!,
                                    getString(R.string.error),
                                    Snackbar.LENGTH_SHORT
                                ).setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                            }
                        }
                    }
                }
                is UIResultState.Empty -> {
                    // Same handling as the resend request's Empty case.
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_onayla).state =
                        ButtonState.IDLE
                    Snackbar.make(
                        view!!,
                        getString(R.string.error),
                        Snackbar.LENGTH_SHORT
                    ).setSnackbarBackgroundColor(
                        ContextCompat.getColor(context!!, R.color.saturated_red)
                    ).show()
                }
            }
        })
        // A confirm tap logs a click and sends whatever the PinView holds, together with the SMS
        // code tag. No length check happens in this fragment.
        requireView().findViewById<ButtonStateful>(R.id.button_onayla).setOnClickListener {
            logger.trackEvent("click", Bundle().apply {
                putString("item_name", "sms_kod_dogrula")
            })
            requireView().findViewById<PinView>(R.id.pinview).text.run {
                entranceViewModel.confirmSms(
                    this.toString(), getString(R.string.tag_sms_code)
                )
            }
        }
    }

    /**
     * Locking disables both inputs and unlocking enables them.
     */
    private fun setInputsLocked(locked: Boolean) {
        // The confirm button is not touched here; callers set its state separately right after.
        requireView().findViewById<AppCompatTextView>(R.id.text_tekrar_gonder).isEnabled = !locked
        requireView().findViewById<PinView>(R.id.pinview).isEnabled = !locked
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the ticks with the view they write to; they keep counting while the app is in the
        // background, so the label is right when it comes back.
        timerDisposable?.dispose()
    }

    /**
     * Called before the fragment is shown; it does the same back-icon setup as onBackSelected.
     */
    override fun onBeforeShow() {
        val iconController = (activity as? FragmentContainerStackManager.IconController)
        iconController?.showIcon(mode = FragmentContainerStackManager.BackMode.BACK)
    }

    override fun onSelected() {
        val iconController = (activity as? FragmentContainerStackManager.IconController)
        iconController?.showIcon(mode = FragmentContainerStackManager.BackMode.BACK)
        // The screen view is tracked on every selection, but only while an activity is attached.
        this.activity?.let { logger.trackScreen(it, "Sms Confirmation Screen") }
    }
}
