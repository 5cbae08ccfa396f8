/*
 * Lets the user move pending earnings to a bank account given by IBAN and full name. onViewCreated
 * puts an input mask on the IBAN field. onActivityCreated then subscribes to two view models: the
 * transfer state from EarningsViewModel drives a loading overlay, error snackbars and a success
 * dialog, and the activity-wide HomeViewModel state locks or unlocks the form and renders the
 * earnings line. After that it pre-fills any saved account and wires the buttons. The amount sent
 * is the text held in the shared HomeViewModel.pendingPaymentAmount, which a successful transfer
 * resets to "0".
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.earnings.BankTransferModel
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.homeContainer
import com.evnetia.oynakazan.presentation.navigation.homeScreen
import com.evnetia.oynakazan.presentation.maskformatter.PhoneMaskWatcher
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.evnetia.oynakazan.presentation.ui.home.home.HomeViewModel
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.ui.spToPx
import com.evnetia.oynakazan.presentation.util.DateTimeUtils
import com.oynakazanapp.android.R
import com.oynakazanapp.android.R.id as ViewIds
import com.pnikosis.materialishprogress.ProgressWheel
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements StringResourceProvider so error resources can be resolved through
 * stringResource(...). Implements the container-fragment hooks so the status bar colour is set
 * whenever the stack manager shows or selects this screen.
 */
class BankTransferFragment : Fragment(), StringResourceProvider, FragmentContainerStackManager.ContainerFragment,
    DateTimeUtils {

    private val logger: AnalyticsTracker by inject()

    // Kept as a separate Lazy so onPause can check whether the dialog was ever created
    private val transferSuccessDialogLazy = lazy { TransferSuccessDialog(context!!, {
        // Runs when the success dialog invokes its callback. It opens the home screen in the home
        // container only when the host is a HomeActivity; otherwise nothing happens.
        val activity = activity as? HomeActivity
        activity?.openInContainer(homeScreen, homeContainer)
    }, successMessage)}

    /**
     * The first read of this property builds the dialog, and it needs an attached context to do so
     * because of context!! in the lazy block.
     */
    private val transferSuccessDialog by transferSuccessDialogLazy

    /**
     * sharedViewModel takes the instance from the host activity's store, so pendingPaymentAmount
     * and uiState are shared with the activity and its other fragments. earningsViewModel below
     * belongs to this fragment alone.
     */
    private val homeViewModel: HomeViewModel by sharedViewModel()
    private val earningsViewModel: EarningsViewModel by viewModel()

    /**
     * iban and fullName are filled from the saved account in onActivityCreated and overwritten
     * only by a submission that passes validation.
     */
    private var successMessage = ""
    private var iban = ""
    private var fullName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bank_transfer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same field is both the target of the listener and the view handed to the watcher,
        // which edits its text as the user types. The click handler strips all whitespace before
        // validating, so spaces the mask inserts are not counted toward the length.
        view.findViewById<TextInputEditText>(ViewIds.input_iban).addTextChangedListener(
            PhoneMaskWatcher(
                "AA 99 9999 9999 9999 9999 9999 9999 9999 99",
                view.findViewById<TextInputEditText>(ViewIds.input_iban)
            )
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading shows the overlay and, through showLoading, also disables the form until Empty,
        // Error or Success hides it again.
        earningsViewModel.bankTransferState.observe(this, Observer {
            when (it) {
                is UIResultState.Loading -> showLoading(true)

                is UIResultState.Empty -> showLoading(false)

                is UIResultState.Error -> {
                    showLoading(false)
                    // Without a context no snackbar is shown. The observer still hides the overlay
                    // first, so the form is unlocked either way.
                    context?.let { context ->
                        when (it.throwable) {
                            is ErrorResourceException -> if (it.throwable is ApiErrorException) {
                                // An API error shows the server's message. If that message is
                                // blank, it falls back to the generic API error string.
                                Snackbar.make(
                                    view!!,
                                    it.throwable.apiErrorModel.message.takeIf { it.isNotBlank() } ?: getString(R.string.api_error_exception),
                                    Snackbar.LENGTH_SHORT
                                ).setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                            } else {
                                // Other resource-backed errors carry a string resource id, which
                                // is cast to Int and resolved against the current context. Any
                                // other throwable gets the plain error string.
                                Snackbar.make(
                                    view!!, stringResource(it.throwable.errorStringResource as Int).resolve(context), Snackbar.LENGTH_SHORT
                                )
                                    .setSnackbarBackgroundColor(
                                        ContextCompat.getColor(context, R.color.saturated_red)
                                    ).show()
                            }

                            else -> Snackbar.make(
                                view!!, getString(R.string.error), Snackbar.LENGTH_SHORT
                            )
                                .setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                        }
                    }
                }

                is UIResultState.Success -> {
                    showLoading(false)
                    // Zeroing the shared amount means a second tap on the button sends 0, because
                    // "0".toLongOrNull() is 0. The next home Success then shows 0 in the earnings
                    // text.
                    homeViewModel.pendingPaymentAmount = "0"
                    // This must run before the first access of transferSuccessDialog below. The
                    // lazy reads successMessage only once, when it builds the dialog, so later successes
                    // reuse the first value.
                    successMessage = it.data.takeIf { it.isNotBlank() } ?: getString(R.string.transfer_success_content)
                    // The dialog comes from the lazy, so every success shows the same dialog
                    // instance again.
                    transferSuccessDialog.dialog.show()
                }
            }
        })

        // The first element of the pair is used as the IBAN and the second as the full name.
        val savedBankAccount = earningsViewModel.bankEarningsLabels()
        iban = savedBankAccount.first
        fullName = savedBankAccount.second
        // Only non-blank saved values are written. The mask watcher was attached in onViewCreated,
        // so this setText also passes through it.
        if (iban.isNotBlank()) requireView().findViewById<TextInputEditText>(ViewIds.input_iban).setText(iban)
        if (fullName.isNotBlank()) requireView().findViewById<TextInputEditText>(ViewIds.input_ad_soyad).setText(fullName)

        // Home Loading locks the form, while Empty, Error and
        // Success unlock it.
        homeViewModel.uiState.observe(this, Observer {
            when (it) {
                is UIResultState.Loading -> setInputsLocked(true)

                is UIResultState.Empty -> setInputsLocked(false)

                is UIResultState.Error -> {
                    // Unlocks the form, then shows the same error snackbars that transfer errors
                    // produce.
                    setInputsLocked(false)
                    context?.let { context ->
                        when (it.throwable) {
                            is ErrorResourceException -> if (it.throwable is ApiErrorException) {
                                Snackbar.make(
                                    view!!,
                                    it.throwable.apiErrorModel.message.takeIf { it.isNotBlank() } ?: getString(R.string.api_error_exception),
                                    Snackbar.LENGTH_SHORT
                                ).setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                            } else {
                                Snackbar.make(
                                    view!!, stringResource(it.throwable.errorStringResource as Int).resolve(context), Snackbar.LENGTH_SHORT
                                )
                                    .setSnackbarBackgroundColor(
                                        ContextCompat.getColor(context, R.color.saturated_red)
                                    ).show()
                            }

                            else -> Snackbar.make(
                                view!!, getString(R.string.error), Snackbar.LENGTH_SHORT
                            )
                                .setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                ).show()
                        }
                    }
                }

                is UIResultState.Success -> {
                    setInputsLocked(false)
                    // The amount shown comes from pendingPaymentAmount rather than from the Success data.
                    // Only the currency is read from the profile.
                    showEarnings(homeViewModel.pendingPaymentAmount, it.data.homeData.profile.currency)
                }
            }
        })

        // The button label is set in code here, after the view exists.
        requireView().findViewById<AppCompatButton>(ViewIds.button_aktar).text = getString(R.string.hesabima_aktar)

        // Listeners are attached last, after the saved values are in the fields.
        setupClickListeners()
    }

    override fun onPause() {
        super.onPause()
        // Checking isInitialized first means a dialog is never built just to be dismissed, which
        // would also force context!! during pause.
        if (transferSuccessDialogLazy.isInitialized()) {
            transferSuccessDialog.dialog.dismiss()
        }
    }

    private fun showEarnings(miktar: String, currency: String) {
        // The text is the earnings label, a space, and then the price that formatPrice builds. It
        // gets two sizes, 14sp and 10sp, converted to pixels. After a transfer the amount passed
        // in is "0".
        requireView().findViewById<AppCompatTextView>(ViewIds.text_kazanc).text = SpannableStringBuilder().apply {
            append(getString(R.string.kazanc_miktar))
            append(" ")
            append(formatPrice(context!!, 14.spToPx(), 10.spToPx(), miktar, currency))
        }
    }

    private fun setupClickListeners() {
        // This cast requires the host activity to implement IconController. Any other host makes
        // the click throw.
        requireView().findViewById<ImageView>(ViewIds.image_back).setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        requireView().findViewById<AppCompatButton>(ViewIds.button_aktar).setOnClickListener {
            // An analytics click event is logged on every tap, before validation, so invalid
            // submissions are counted too.
            logger.trackEvent("click", Bundle().apply {
                putString("item_name", "cashout_iban")
            })
            // Removes every run of whitespace, not just the ends. For example, "AB 12 3456"
            // becomes "AB123456".
            val iban = requireView().findViewById<TextInputEditText>(ViewIds.input_iban).text.toString().replace("\\s+".toRegex(), "")
            val fullName = requireView().findViewById<TextInputEditText>(ViewIds.input_ad_soyad).text.toString().trim()
            val bankAccount = BankTransferModel(
                iban, fullName, null
            )
            // The range is inclusive. A stripped IBAN of 8 characters fails, 15 or 34 characters
            // pass, and 35 fails.
            val ibanValid = bankAccount.iban.length in (15..34)
            val nameValid = bankAccount.fullName.isNotBlank()
            // The fields and the request change only when both checks pass. A failed attempt
            // leaves the last good values in iban and fullName.
            if (ibanValid && nameValid) {
                this.iban = bankAccount.iban
                this.fullName = bankAccount.fullName
                // pendingPaymentAmount holds the amount as text. Anything that does not parse as a Long
                // is sent as 0.
                earningsViewModel.transferEarningsToBank(bankAccount, homeViewModel.pendingPaymentAmount.toLongOrNull() ?: 0L)
            } else {
                // Only one snackbar is shown per tap. An IBAN error wins, so the name message
                // appears only once the IBAN length is acceptable.
                if (!ibanValid) {
                    Snackbar.make(view!!, getString(R.string.iban_validation_error), Snackbar.LENGTH_SHORT).setSnackbarBackgroundColor(
                        ContextCompat.getColor(context!!, R.color.saturated_red)).show()
                }
                else if (!nameValid) {
                    Snackbar.make(view!!, getString(R.string.fullname_validation_error), Snackbar.LENGTH_SHORT).setSnackbarBackgroundColor(
                        ContextCompat.getColor(context!!, R.color.saturated_red)).show()
                }
            }
        }
    }

    private fun setInputsLocked(locked: Boolean) {
        // Locking disables the button and both inputs; unlocking enables them.
        // showLoading(true) relies on this to lock the form while a transfer is running.
        requireView().findViewById<AppCompatButton>(ViewIds.button_aktar).isEnabled = !locked
        requireView().findViewById<TextInputEditText>(ViewIds.input_iban).isEnabled = !locked
        requireView().findViewById<TextInputEditText>(ViewIds.input_ad_soyad).isEnabled = !locked
    }

    /**
     * beginDelayedTransition makes the next visibility and enabled changes under layout_root
     * animate. Both observers write the same enabled flags through setInputsLocked, so whichever
     * state arrives last decides whether the form is locked.
     */
    private fun showLoading(show: Boolean) {
        TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(ViewIds.layout_root), AutoTransition())
        setInputsLocked(show)
        // Hiding uses makeInvisible rather than removal, so the overlay and the wheel keep their
        // place in the layout.
        if (show) {
            requireView().findViewById<View>(ViewIds.view_loading).show()
            requireView().findViewById<ProgressWheel>(ViewIds.progress_wheel).show()
        } else {
            requireView().findViewById<View>(ViewIds.view_loading).makeInvisible()
            requireView().findViewById<ProgressWheel>(ViewIds.progress_wheel).makeInvisible()
        }
    }

    override fun onBeforeShow() {
        super.onBeforeShow()
        // The colour is applied only while both a context and an activity exist.
        context?.let { context ->
            activity?.setStatusBarColor(ContextCompat.getColor(context, R.color.primaryDarkColor))
        }
    }

    /**
     * Each time the stack manager selects this screen, it repeats the status bar colour and
     * records a screen view with the analytics tracker.
     */
    override fun onSelected() {
        super.onSelected()
        context?.let { context ->
            activity?.setStatusBarColor(ContextCompat.getColor(context, R.color.primaryDarkColor))
        }
        activity?.let {
            logger.trackScreen(it, "Bank Transfer Screen")
        }
    }
}
