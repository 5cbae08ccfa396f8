/*
 * Collects a dial code, phone number and invite code, asks EntranceViewModel to send an SMS code,
 * and opens the confirmation screen once that request succeeds. The dial code is read from
 * CountryCodeViewModel's selectedCountry, which the separate picker container writes and this
 * screen only displays. A tap on the send button sets isSmsRequested before calling
 * requestSmsVerification, and the demandSmsResult observer acts only while that flag is set.
 * Loading locks the inputs and puts the button in its loading state. Success, Error and Empty each
 * clear the flag, unlock the inputs and reset the button, then either navigate or show a red
 * snackbar.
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
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.smsConfirmationScreen
import com.evnetia.oynakazan.presentation.navigation.entranceContainer
import com.evnetia.oynakazan.presentation.navigation.countryCodeContainer
import com.evnetia.oynakazan.presentation.ui.countrycode.CountryCodeViewModel
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceViewModel
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.widget.ButtonState
import com.evnetia.oynakazan.presentation.widget.ButtonStateful
import com.oynakazanapp.android.R
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Screen where the user enters a phone number (with its country code) and an optional invite
 * code to get an SMS code. It shares EntranceViewModel with the confirmation screen that follows
 * and CountryCodeViewModel with the country code picker.
 */
class SmsLoginFragment : Fragment(), StringResourceProvider,
    FragmentContainerStackManager.ContainerFragment {

    /**
     * Receives the send button's click event and the screen view logged from onSelected.
     */
    private val logger: AnalyticsTracker by inject()
    /**
     * Activity-scoped through sharedViewModel, so this instance and its demandSmsResult outlive
     * this fragment being replaced by the confirmation screen.
     */
    private val entranceViewModel: EntranceViewModel by sharedViewModel()
    /**
     * Also activity-scoped, so a country chosen in the picker container lands in this same
     * instance and reaches the observer below.
     */
    private val countryCodeViewModel: CountryCodeViewModel by sharedViewModel()

    /**
     * The confirmation screen's resend posts to the same LiveData, so only a request sent from
     * this screen is answered here.
     */
    private var isSmsRequested = false

    /**
     * Only inflates; views are found through requireView() each time they are needed, so no view
     * references are kept.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sms_login_fragment, container, false)
    }

    /**
     * Every lookup here goes through requireView(), so this relies on onCreateView having already
     * returned the view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The picked country (Turkey once the list has loaded) shows its dial code.
        countryCodeViewModel.selectedCountry.observe(this, Observer { selected ->
            if (selected != null) {
                // The first element of the selected pair carries dial_code; a null selection
                // leaves the label as the layout set it.
                requireView().findViewById<AppCompatTextView>(R.id.text_ulke_kodu).text =
                    selected.first.dial_code
            }
        })
        // Only the first visit triggers the load; a later visit finds the list already in the
        // shared view model and reuses it.
        if (countryCodeViewModel.countryCodesLiveData.value == null) {
            countryCodeViewModel.loadCountryCodes()
        }
        // The pick comes back through selectedCountry, not through a result callback; under any
        // host other than EntranceActivity the safe cast makes the tap do nothing.
        requireView().findViewById<AppCompatTextView>(R.id.text_ulke_kodu).setOnClickListener {
            (activity as? EntranceActivity)?.openContainer(countryCodeContainer)
        }

        // LiveData hands a new observer its current value, so without the flag check a Success
        // left over from an earlier request would open the confirmation screen again as soon as
        // this screen is recreated.
        entranceViewModel.demandSmsResult.observe(this, Observer { result ->
            if (!isSmsRequested) return@Observer
            when (result) {
                is UIResultState.Loading -> {
                    // The inputs are disabled so the number cannot change while the request is
                    // running; the flag stays set so that the final state is still handled.
                    setInputsLocked(true)
                    requireView().findViewById<ButtonStateful>(R.id.button_sms_gonder).state =
                        ButtonState.LOADING
                }
                is UIResultState.Success -> {
                    // Cleared first so that a replay of this same Success cannot navigate a second
                    // time.
                    isSmsRequested = false
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_sms_gonder).state =
                        ButtonState.IDLE
                    (activity as? EntranceActivity)?.openFragment(
                        smsConfirmationScreen,
                        entranceContainer
                    )
                }
                is UIResultState.Error -> {
                    // Every terminal state undoes the loading lock in the same way, so a failed
                    // request leaves the form editable for another try.
                    isSmsRequested = false
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_sms_gonder).state =
                        ButtonState.IDLE
                    // With no context (fragment detached) no message is shown, but the flag and
                    // inputs have already been reset above.
                    context?.let { context ->
                        when (val throwable = result.throwable) {
                            is ErrorResourceException -> {
                                // The checks run from most specific to least: field validation
                                // results, then the server's message, then the string resource
                                // carried by the exception.
                                when (throwable) {
                                    is InvalidArgumentException -> {
                                        // Only the entry for the phone field is shown, with a
                                        // generic fallback.
                                        val tag = getString(R.string.tag_phone)
                                        // This tag must be the same string that is passed as the
                                        // tag argument to requestSmsVerification below, because it
                                        // is the key under which the phone's validation results
                                        // are stored.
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
                                        // A message that is empty or only spaces falls back to the
                                        // generic api_error_exception text.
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
                                        // Any other ErrorResourceException shows its own string
                                        // resource, resolved against the current context.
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
                                // Throwables outside the ErrorResourceException family get only
                                // the generic error text.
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
                    // Empty is handled as a failure with the generic message, so a request that
                    // ends without data never leaves the form locked.
                    isSmsRequested = false
                    setInputsLocked(false)
                    requireView().findViewById<ButtonStateful>(R.id.button_sms_gonder).state =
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

        // The tap is logged before the request is sent, so taps that later fail validation are
        // counted too.
        requireView().findViewById<ButtonStateful>(R.id.button_sms_gonder).setOnClickListener {
            logger.trackEvent("click", Bundle().apply {
                putString("item_name", "sms_kod_iste")
            })
            // Set before the call so that every state the request produces, starting with Loading,
            // passes the observer's check.
            isSmsRequested = true
            // The phone is checked by the view model's use case and errors come back keyed by
            // the phone tag. Whitespace typed between the digits is dropped.
            entranceViewModel.requestSmsVerification(
                countryCodeViewModel.selectedCountry.value?.first?.dial_code?.trim() ?: "",
                requireView().findViewById<TextInputEditText>(R.id.input_telefon).text.toString()
                    .replace("\\s+".toRegex(), ""),
                getString(R.string.tag_phone),
                requireView().findViewById<TextInputEditText>(R.id.input_davet_kodu).text.toString()
                    .replace("\\s+".toRegex(), "")
            )
        }
    }

    /**
     * Locking disables the inputs and unlocking enables them.
     */
    private fun setInputsLocked(locked: Boolean) {
        // Only the three inputs are toggled; the send button's look is driven by its ButtonState
        // instead.
        requireView().findViewById<AppCompatTextView>(R.id.text_ulke_kodu).isEnabled = !locked
        requireView().findViewById<TextInputEditText>(R.id.input_telefon).isEnabled = !locked
        requireView().findViewById<TextInputEditText>(R.id.input_davet_kodu).isEnabled = !locked
    }

    /**
     * All three container callbacks ask the host for the back icon, so the arrow is correct
     * whether the screen is reached by going back, shown, or selected; a host that is not an
     * IconController is ignored.
     */
    override fun onBackSelected() {
        val iconController = (activity as? FragmentContainerStackManager.IconController)
        iconController?.showIcon(mode = FragmentContainerStackManager.BackMode.BACK)
    }

    override fun onBeforeShow() {
        val iconController = (activity as? FragmentContainerStackManager.IconController)
        iconController?.showIcon(mode = FragmentContainerStackManager.BackMode.BACK)
    }

    override fun onSelected() {
        val iconController = (activity as? FragmentContainerStackManager.IconController)
        iconController?.showIcon(mode = FragmentContainerStackManager.BackMode.BACK)
        // Only selection logs a screen view, so returning through back does not add one.
        this.activity?.let { logger.trackScreen(it, "Sms Login Screen") }
    }
}
