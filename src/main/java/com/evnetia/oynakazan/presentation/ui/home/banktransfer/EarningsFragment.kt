/*
 * Shows the user's pending earnings and two cash-out options, driven by the home data state of the
 * HomeViewModel shared with the host activity. Once the activity exists, onActivityCreated
 * subscribes to uiState, and handleHomeDataState shows or hides a progress wheel for Loading and
 * Empty and a red Snackbar for Error. On Success it stores the balance, minimum cash-out and
 * currency, fills the texts and wires the click listeners. The bank account card compares the
 * stored values to either open the bank transfer screen or show ZeroBalanceDialog. Both dialogs
 * are created lazily and closed in onPause only if they exist.
 */
package com.evnetia.oynakazan.presentation.ui.home.banktransfer

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.model.home.HomeDataResponseModel
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.homeContainer
import com.evnetia.oynakazan.presentation.navigation.bankTransferScreen
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.ui.NewFeatureSoonDialog
import com.evnetia.oynakazan.presentation.ui.dpToPx
import com.evnetia.oynakazan.presentation.ui.formatPrice
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.home.home.HomeActivity
import com.evnetia.oynakazan.presentation.ui.home.home.HomeViewModel
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.util.getCurrencyLabel
import com.oynakazanapp.android.R
import kotlinx.android.synthetic.main.earnings_fragment.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EarningsFragment : Fragment(), StringResourceProvider,
    FragmentContainerStackManager.ContainerFragment {
    private val logger by inject<AnalyticsTracker>()
    /**
     * Obtained with sharedViewModel, so this is the activity-scoped instance and not one owned by
     * this fragment.
     */
    private val homeViewModel by sharedViewModel<HomeViewModel>()
    // Delegates are kept so onPause can tell whether a dialog was ever created
    private val newFeatureSoonDialogDelegate = lazy {
        // Built on first access, which only happens from a click listener, so a context is present
        // at that point.
        NewFeatureSoonDialog(context!!)
    }
    private val newFeatureSoonDialog by newFeatureSoonDialogDelegate
    /**
     * balance, minCashOut and currency hold the values from the latest Success; until then both
     * numbers are 0.0, which makes isCashOutAllowed return true.
     */
    private var balance = 0.0
    private var minCashOut = 0.0
    private var currency = ""
    private val zeroBalanceDialogDelegate = lazy {
        ZeroBalanceDialog(context!!)
    }
    private val zeroBalanceDialog by zeroBalanceDialogDelegate

    override fun onSelected() {
        super.onSelected()
        // Logs the screen view only while an activity is attached.
        activity?.let {
            logger.trackScreen(it, "Earnings Screen")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.earnings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // clipToOutline exists only from API 21, hence the version check; turning it off lets the
        // card's children draw past its outline.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            card_earnings.clipToOutline=false
        }
    }

    override fun onPause() {
        super.onPause()
        // isInitialized avoids building a dialog just to dismiss it.
        if (newFeatureSoonDialogDelegate.isInitialized())
            newFeatureSoonDialog.dialog.dismiss()
        if (zeroBalanceDialogDelegate.isInitialized()) {
            zeroBalanceDialog.hide()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment itself is the lifecycle owner, so updates are delivered while it is at
        // least started.
        homeViewModel.uiState.observe(this, Observer {
            handleHomeDataState(it)
        })
    }

    private fun setupClickListeners() {
        // The host activity must implement IconController, or this cast throws on tap.
        image_close.setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }
        view_card_bank_account.setOnClickListener {
            // Example: a balance of 40.0 against a minimum of 50.0 fails the check and shows the
            // dialog instead of navigating.
            if (isCashOutAllowed(minCashOut, balance)) {
                (activity as HomeActivity).openInContainer(
                    screen = bankTransferScreen,
                    container = homeContainer
                )
            } else {
                // toInt truncates, so a minimum of 49.9 is shown as "49".
                zeroBalanceDialog.show(minCashOut.toInt().toString(), currency)
            }
        }
        view_card_param_account.setOnClickListener {
            newFeatureSoonDialog.dialog.show()
        }
    }

    private fun showLoading(loading: Boolean = true) {
        // Animates the swap between the earnings text and the progress wheel inside the card.
        TransitionManager.beginDelayedTransition(
            card_earnings,
            AutoTransition()
        )
        if (loading) {
            text_kazanc.makeInvisible()
            progress_wheel.show()

        } else {
            progress_wheel.hide()
            text_kazanc.show()
        }
    }


    private fun isCashOutAllowed(minCashOut: Double, accountBalance: Double): Boolean {
        // Equality counts as allowed: 50.0 against a minimum of 50.0 returns true.
        return accountBalance >= minCashOut
    }

    private fun handleHomeDataState(uiState: UIResultState<HomeDataResponseModel>) {
        when (uiState) {
            is UIResultState.Loading -> {
                showLoading()

            }
            is UIResultState.Error -> {
                showLoading(false)
                // The loader is hidden first, then the method stops if the fragment is no longer
                // attached.
                val context = context ?: return
                val caughtException = uiState.throwable

                if (caughtException is ErrorResourceException) {
                    when (caughtException) {
                        is ApiErrorException -> {
                            // A blank server message falls back to the generic API error string.
                            val errorMessage = caughtException.apiErrorModel.message.let {
                                if (it.isBlank()) getString(R.string.api_error_exception) else it
                            }
                            Snackbar.make(view!!, errorMessage, Snackbar.LENGTH_SHORT)
                                .setSnackbarBackgroundColor(
                                    ContextCompat.getColor(context, R.color.saturated_red)
                                )
                                .show()
                        }
                        else -> {
                            // Other ErrorResourceException types carry their own string resource,
                            // which is cast to Int and resolved here.
                            Snackbar.make(
                                view!!,
                                stringResource(caughtException.errorStringResource as Int).resolve(context),
                                Snackbar.LENGTH_SHORT
                            ).setSnackbarBackgroundColor(
                                ContextCompat.getColor(context, R.color.saturated_red)
                            ).show()
                        }
                    }
                } else {
                    // Any throwable that is not an ErrorResourceException gets the generic error
                    // text.
                    Snackbar.make(view!!, getString(R.string.error), Snackbar.LENGTH_SHORT)
                        .setSnackbarBackgroundColor(
                            ContextCompat.getColor(context, R.color.saturated_red)
                        )
                        .show()
                }
            }

            is UIResultState.Empty -> {
                showLoading(false)
            }
            is UIResultState.Success -> {
                val data = uiState.data
                // pendingPaymentAmount is a string; a value that does not parse, such as a blank one,
                // becomes a balance of 0.0.
                balance = homeViewModel.pendingPaymentAmount.toDoubleOrNull() ?: 0.0
                // An unparseable minimum becomes 0.0, which lets any non-negative balance cash
                // out.
                minCashOut = data.homeData.globals.minValueToCashOut.toDoubleOrNull() ?: 0.0
                currency = data.homeData.profile.currency
                val context = context!!
                val currencyText = getCurrencyLabel(context, currency)
                // The description uses the raw minValueToCashOut string joined to the currency
                // label, not the parsed number.
                label_earnings_content.text = getString(
                    R.string.earnings_desc,
                    data.homeData.globals.minValueToCashOut + currencyText
                )

                showLoading(false)
                // Formats the unparsed pendingPaymentAmount string with the currency, passing 36
                // dp and 25 dp sizes.
                text_kazanc.text = formatPrice(
                    context,
                    36.dpToPx(),
                    25.dpToPx(),
                    homeViewModel.pendingPaymentAmount,
                    currency = data.homeData.profile.currency
                )

                // Listeners are installed only after a Success and are set again on every Success;
                // each setOnClickListener call replaces the previous listener.
                setupClickListeners()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
