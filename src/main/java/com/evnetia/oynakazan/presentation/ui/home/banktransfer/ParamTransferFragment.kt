/*
 * Runs a screen that sends the pending earnings amount to an account identified by a dial code and
 * a masked phone number. Three LiveData streams drive it. earningsViewModel.paramTransferState
 * toggles a loading overlay and shows either a success dialog or a red snackbar.
 * homeViewModel.uiState locks or unlocks the inputs and renders the amount with its currency.
 * countryCodeViewModel.countryCodesLiveData enables the dial-code selector. The fields dialCode
 * and formattedPhone are first filled from saved labels, then overwritten by the click handler.
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.homeContainer
import com.evnetia.oynakazan.presentation.navigation.homeScreen
import com.evnetia.oynakazan.presentation.navigation.countryCodeContainer
import com.evnetia.oynakazan.presentation.maskformatter.PhoneMaskWatcher
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.ui.countrycode.CountryCodeViewModel
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.evnetia.oynakazan.presentation.ui.home.home.HomeViewModel
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.oynakazanapp.android.R
import com.oynakazanapp.android.R.id as ViewIds
import com.pnikosis.materialishprogress.ProgressWheel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements StringResourceProvider so stringResource(...) can resolve error resources, and
 * ContainerFragment for the onBeforeShow, onSelected and onBeforeRemove hooks overridden at the
 * end.
 */
class ParamTransferFragment() : Fragment(), StringResourceProvider, FragmentContainerStackManager.ContainerFragment {

    /**
     * Scoped to the host activity by sharedViewModel, so its pendingPaymentAmount and uiState are
     * the same instance other fragments of that activity use.
     */
    private val homeViewModel: HomeViewModel by sharedViewModel()

    /**
     *  ViewModel instances for Koin  DI
     */
    private val countryCodeViewModel: CountryCodeViewModel by sharedViewModel()
    /**
     * Scoped to this fragment; it supplies the saved labels and the transfer state and performs
     * the transfer.
     */
    private val earningsViewModel: EarningsViewModel by viewModel()

    /**
     * Receives one click event per press of the transfer button and one screen event each time
     * this container is selected.
     */
    private val logger: AnalyticsTracker by inject()
    /**
     * Built on first access and given the value of successMessage at that moment. A later assignment to
     * successMessage does not reach a dialog that is already built. The context!! requires the first
     * access to happen while attached.
     */
    private val transferSuccessDialogLazy = lazy {
        TransferSuccessDialog(context!!, {
            (activity as? HomeActivity)?.openInContainer(homeScreen, homeContainer)
        }, successMessage)
    }
    /**
     * Reading this delegate forces the lazy above, so the first read decides which successMessage
     * the dialog keeps.
     */
    private val transferSuccessDialog by transferSuccessDialogLazy

    private var successMessage: String = ""
    /**
     * Holds the saved dial code until the first valid click, then the displayed code with its
     * parentheses removed, such as "+90".
     */
    private var dialCode: String = ""
    /**
     * Holds the saved phone, then the typed phone with all whitespace removed.
     */
    private var formattedPhone: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.param_transfer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The watcher is attached here, before onActivityCreated runs, so the saved phone set
        // there also passes through the mask.
        val phoneInputEditText = requireView().findViewById<TextInputEditText>(ViewIds.input_telefon)
        val phoneMaskWatcher = PhoneMaskWatcher("999 999 99 99 9999", phoneInputEditText)
        phoneInputEditText.addTextChangedListener(phoneMaskWatcher)
    }

    /**
     * Registers the observers, reads saved labels, starts country loading and sets up clicks. The
     * labels are read before the country-code observer is registered, so dialCode is already set
     * when a country Success arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        earningsViewModel.paramTransferState.observe(this, Observer {
            // Loading shows the overlay and locks the inputs; Empty and Error hide the overlay and
            // unlock the inputs; Success also unlocks them and shows the dialog.
            when (it) {
                is UIResultState.Loading -> {
                    setLoading()
                }
                is UIResultState.Empty -> {
                    setLoading(false)
                }
                is UIResultState.Error -> {
                    setLoading(false)

                    // A detached fragment has no context, so no snackbar is attempted.
                    if (context != null) {
                        // Picks the message. An ApiErrorException uses its API message, or
                        // api_error_exception when that message is blank. Another
                        // ErrorResourceException resolves its errorStringResource as an Int.
                        // Anything else shows the generic error string.
                        if (it.throwable is ErrorResourceException) {
                            if (it.throwable is ApiErrorException)
                                Snackbar.make(
                                    view!!,
                                    if (!it.throwable.apiErrorModel.message.isBlank()) it.throwable.apiErrorModel.message
                                    else getString(R.string.api_error_exception),
                                    Snackbar.LENGTH_SHORT,
                                )
                                    .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                                    .show()
                            else
                                Snackbar.make(
                                    view!!, stringResource(it.throwable.errorStringResource as Int).resolve(context!!),
                                    Snackbar.LENGTH_SHORT
                                )
                                    .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                                    .show()
                        } else {
                            Snackbar.make(
                                view!!, getString(R.string.error),
                                Snackbar.LENGTH_SHORT
                            )
                                .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                                .show()
                        }
                    }
                }
                is UIResultState.Success -> {
                    setLoading(false)

                    // pendingPaymentAmount holds the amount that is shown and sent. It is reset to "0"
                    // once a transfer succeeds.
                    homeViewModel.pendingPaymentAmount = "0"

                    // Must run before transferSuccessDialog is first read, because the dialog
                    // keeps the message it sees at creation.
                    successMessage = if (it.data.isBlank()) getString(R.string.transfer_success_content)
                    else it.data

                    // On the first success this read builds the dialog; later successes reuse it.
                    transferSuccessDialog.dialog.show()
                }
            }
        })

        // Get saved user data from View Model
        earningsViewModel.paramEarningsLabels().let {
            dialCode = it.first
            formattedPhone = it.second

            // A blank saved phone leaves the field untouched rather than clearing what the user
            // typed.
            if (!formattedPhone.isBlank())
                requireView().findViewById<TextInputEditText>(ViewIds.input_telefon).setText(formattedPhone)
        }

        // The home state only locks or unlocks the inputs and renders the amount; the loading
        // overlay belongs to the transfer state.
        homeViewModel.uiState.observe(this, Observer {
            when (it) {
                is UIResultState.Loading -> {
                    // With no argument, setInputsLocked disables the button, the input and the
                    // country selector while home data loads. Every other state re-enables them.
                    setInputsLocked()
                }
                is UIResultState.Empty -> {
                    setInputsLocked(false)
                }
                is UIResultState.Error -> {
                    setInputsLocked(false)

                    if (context != null) {
                        if (it.throwable is ErrorResourceException) {
                            if (it.throwable is ApiErrorException)
                                Snackbar.make(
                                    view!!,
                                    if (!it.throwable.apiErrorModel.message.isBlank()) it.throwable.apiErrorModel.message
                                    else getString(R.string.api_error_exception),
                                    Snackbar.LENGTH_SHORT,
                                )
                                    .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                                    .show()
                            else
                                Snackbar.make(
                                    view!!, stringResource(it.throwable.errorStringResource as Int).resolve(context!!),
                                    Snackbar.LENGTH_SHORT
                                )
                                    .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                                    .show()
                        } else {
                            Snackbar.make(
                                view!!, getString(R.string.error),
                                Snackbar.LENGTH_SHORT
                            )
                                .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                                .show()
                        }
                    }
                }
                is UIResultState.Success -> {
                    setInputsLocked(false)

                    // Shows pendingPaymentAmount as the amount in the profile currency.
                    showEarningsText(homeViewModel.pendingPaymentAmount, it.data.homeData.profile.currency)
                }
            }
        })

        // Errors and an empty list both show the generic error. A non-empty list preselects the
        // saved dial code, starts following the selection and enables the selector.
        countryCodeViewModel.countryCodesLiveData.observe(this, Observer {
            when (it) {
                is UIResultState.Loading, is UIResultState.Empty -> {
                    // do nothing
                }
                is UIResultState.Error -> {
                    Snackbar.make(
                        view!!, getString(R.string.error),
                        Snackbar.LENGTH_SHORT
                    )
                        .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                        .show()
                }
                is UIResultState.Success -> {
                    if (it.data.isNotEmpty()) {
                        // Show saved country code and dial code
                        if (dialCode.isNotBlank()) {
                            // Runs only when a saved code exists; otherwise the view model's
                            // current selection is shown.
                            countryCodeViewModel.selectCountryByCode(dialCode)
                        }

                        // Registers a fresh selectedCountry observer on every non-empty Success
                        // delivered here.
                        observeCountryCodesState()
                        updateCountrySelector(true)
                    } else {
                        Snackbar.make(
                            view!!, getString(R.string.error),
                            Snackbar.LENGTH_SHORT
                        )
                            .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                            .show()
                    }
                }
            }
        })
        // Called after the observer is registered, so the observer receives the resulting states.
        countryCodeViewModel.loadCountryCodes()

        // The button label is set in code rather than taken from the layout.
        requireView().findViewById<AppCompatButton>(ViewIds.button_aktar).text = getString(R.string.hesabima_aktar)
        setupClickListeners()
    }

    override fun onPause() {
        super.onPause()
        // The isInitialized check avoids building the dialog just to dismiss it; built here, it
        // would keep the current successMessage instead of that of a later success.
        if (transferSuccessDialogLazy.isInitialized()) {
            transferSuccessDialog.dialog.dismiss()
        }
    }

    /**
     * Produces the label, a space and the formatted amount, with the integer part at 14sp and the
     * currency at 10sp, both converted to pixels.
     */
    private fun showEarningsText(earnings: String, currency: String) {
        val earningsText = requireView().findViewById<AppCompatTextView>(ViewIds.text_kazanc)
        val builder = SpannableStringBuilder()
            .append(getString(R.string.kazanc_miktar))
            .append(" ")

        builder.append(
            formatPrice(
                context = context!!,
                integerTextSize = 14.spToPx(),
                currencyTextSize = 10.spToPx(),
                amount = earnings,
                currency = currency
            )
        )

        earningsText.text = builder
    }

    private fun setupClickListeners() {
        // The host activity must implement IconController; the unchecked cast throws a
        // ClassCastException otherwise.
        requireView().findViewById<ImageView>(ViewIds.image_back).setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        requireView().findViewById<AppCompatButton>(ViewIds.button_aktar).setOnClickListener {
            logger.trackEvent("click", Bundle().apply {
                putString("item_name", "cashout_param")
            })

            // Strips the spaces the mask inserts; for example "555 123 45 67" becomes
            // "5551234567".
            val phoneText = requireView().findViewById<TextInputEditText>(ViewIds.input_telefon)
                .text.toString()
                .replace("\\s+".toRegex(), "")

            // Reverses the formatting applied in observeCountryCodesState; for example "+(90)"
            // becomes "+90".
            val dialCodeText = requireView().findViewById<AppCompatTextView>(ViewIds.text_ulke_kodu)
                .text.toString().replace("(", "").replace(")","")

            // Whitespace is already gone, so the only requirement is at least one character;
            // length and digits are not checked.
            val isValid = phoneText.isNotBlank()

            if (isValid) {
                // The fields are updated only for a valid entry, so a rejected click keeps the
                // previous values.
                dialCode = dialCodeText
                formattedPhone = phoneText
                // A non-numeric or empty pendingPaymentAmount is sent as 0.
                earningsViewModel.transferEarningsToParam(dialCode, formattedPhone, null, homeViewModel.pendingPaymentAmount.toLongOrNull() ?: 0L)
            } else {
                // Invalid input shows the iban_telefon_error message and sends nothing.
                Snackbar.make(
                    view!!, getString(R.string.iban_telefon_error),
                    Snackbar.LENGTH_SHORT
                )
                    .setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red))
                    .show()
            }
        }
    }

    /**
     * Called with no argument, it locks. The transfer and home observers both call it, so the
     * latest state from either decides whether the inputs are usable.
     */
    private fun setInputsLocked(locked: Boolean = true) {
        requireView().findViewById<AppCompatButton>(ViewIds.button_aktar).isEnabled = !locked
        requireView().findViewById<TextInputEditText>(ViewIds.input_telefon).isEnabled = !locked

        // Unlocking reattaches the selector's click listener whether or not country codes have
        // loaded yet.
        updateCountrySelector(!locked)
    }

    private fun setLoading(isLoading: Boolean = true) {
        // The fade animates the overlay's visibility change that follows within the same layout
        // pass.
        TransitionManager.beginDelayedTransition(
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_root),
            androidx.transition.Fade()
        )

        // Locking comes before the overlay toggle so the inputs follow the loading flag in both
        // branches.
        setInputsLocked(isLoading)
        if (isLoading)  {
            requireView().findViewById<View>(ViewIds.view_loading).show()
            requireView().findViewById<ProgressWheel>(ViewIds.progress_wheel).show()
        }
        else {
            requireView().findViewById<View>(ViewIds.view_loading).makeInvisible()
            requireView().findViewById<ProgressWheel>(ViewIds.progress_wheel).makeInvisible()
        }
    }

    private fun observeCountryCodesState() {
        // Update the dial code text when the selected country changes
        countryCodeViewModel.selectedCountry.observe(this, Observer {
            // The `!!` throws if the selection is ever null; the pair's first element carries the
            // dial_code.
            val countryDialCode = it!!.first.dial_code
            // Wraps the digits after the plus; for example "+90" becomes "+(90)", while a code
            // without a plus is shown as is.
            val formattedCode = if (countryDialCode.contains('+', ignoreCase = true)) {
                "+(${countryDialCode.substringAfter('+')})"
            } else countryDialCode

            requireView().findViewById<AppCompatTextView>(ViewIds.text_ulke_kodu).text = formattedCode
        })
    }

    /**
     * Enabling attaches a listener that opens the country-code container; disabling sets a null
     * listener, so taps do nothing.
     */
    private fun updateCountrySelector(enabled: Boolean) {
        if (enabled) {
            requireView().findViewById<AppCompatTextView>(ViewIds.text_ulke_kodu).setOnClickListener {
                (activity as? HomeActivity)?.openContainer(countryCodeContainer)
            }
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.text_ulke_kodu).setOnClickListener(null)
        }
    }

    /**
     * Applies the primary dark status bar colour before the container is shown, but only while a
     * context is attached.
     */
    override fun onBeforeShow() {
        super.onBeforeShow()
        if (context != null) {
            activity?.setStatusBarColor(ContextCompat.getColor(context!!, R.color.primaryDarkColor))
        }
    }

    /**
     * Reapplies the status bar colour and logs a screen view; the lambda's context parameter is
     * the activity.
     */
    override fun onSelected() {
        super.onSelected()
        if (context != null) {
            activity?.setStatusBarColor(ContextCompat.getColor(context!!, R.color.primaryDarkColor))
        }

        activity?.let { context ->
            logger.trackScreen(context, "Param Transfer Screen")
        }
    }

    /**
     * Clears focus from the phone input and hides the keyboard using that input's window token.
     * requireView throws if the view is already gone.
     */
    override fun onBeforeRemove() {
        super.onBeforeRemove()

        // Remove focus from phone input field
        requireView().findViewById<TextInputEditText>(ViewIds.input_telefon).clearFocus()

        // Hide keyboard
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(ViewIds.input_telefon).windowToken, 0)
    }

}
