/*
 * Picks the first screen at app start after a fixed pause. Users who are not logged in go to
 * landing. Users whose profile is missing or incomplete go to create-profile. All others go to the
 * home activity once their tokens check out. The decision runs as a chain of LiveData observers
 * for login state, then profile state, then token state, and each load is triggered only after its
 * observer is attached. A token failure shows a red snackbar and the user stays on the splash
 * screen.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.base.ScopedFragment
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.createProfileScreen
import com.evnetia.oynakazan.presentation.navigation.landingScreen
import com.evnetia.oynakazan.presentation.navigation.entranceContainer
import com.evnetia.oynakazan.presentation.navigation.splashContainer
import com.evnetia.oynakazan.presentation.ui.auth.TokenRefreshGuardian
import com.evnetia.oynakazan.presentation.ui.editprofile.ProfileViewModel
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceActivity
import com.evnetia.oynakazan.presentation.ui.enterance.activity.EntranceViewModel
import com.evnetia.oynakazan.presentation.ui.home.home.createIntent
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashFragment : ScopedFragment(), FragmentContainerStackManager.ContainerFragment {

    private val logger by lazy { get<AnalyticsTracker>() }

    private val entranceViewModel by sharedViewModel<EntranceViewModel>()
    private val profileViewModel: ProfileViewModel by viewModel()
    /**
     * Only observeTokenRefresh reads the guardian, so it is resolved from Koin only when a
     * registered profile is found.
     */
    private val tokenRefreshGuardian: TokenRefreshGuardian by lazy { get<TokenRefreshGuardian>() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.splash_fragment, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        launch {
            // Nothing is observed or checked until 1250 ms have passed, so the splash stays
            // visible at least that long before any navigation.
            delay(1250)
            entranceViewModel.loggedInResult.observe(this@SplashFragment, Observer { loggedInState ->
                if (loggedInState is UIResultState.Loading) {
                    return@Observer
                } else if (loggedInState is UIResultState.Empty || loggedInState is UIResultState.Error) {
                    navigateToLoginScreen()
                    return@Observer
                } else if (loggedInState is UIResultState.Success) {
                    val loggedIn = loggedInState.data

                    if (loggedIn) {
                        // This observer is attached before loadProfile is called, so the fetch
                        // result reaches it.
                        profileViewModel.profileState.observe(
                            this@SplashFragment,
                            Observer { fetchProfileState ->
                                if (fetchProfileState is UIResultState.Loading) {
                                    return@Observer
                                } else if (fetchProfileState is UIResultState.Empty || fetchProfileState is UIResultState.Error) {
                                    // A missing or failed profile fetch sends the user to create
                                    // their profile rather than to login.
                                    navigateToCreateProfileScreen()
                                } else if (fetchProfileState is UIResultState.Success) {
                                    val responseModel = fetchProfileState.data
                                    // The token check runs only for a non-blank user name with
                                    // registration completed. Every other profile goes straight to
                                    // the create-profile screen.
                                    if (responseModel.userName.isNotBlank() && profileViewModel.isRegistrationCompleted()){
                                        observeTokenRefresh()
                                    } else {
                                        navigateToCreateProfileScreen()
                                    }
                                }
                            }
                        )

                        profileViewModel.loadProfile()
                    } else {
                        navigateToLoginScreen()
                    }
                }
            })

            // The login check is started only after the observer above is attached, so its result
            // drives those branches.
            entranceViewModel.checkIsLoggedIn()

        }

    }

    /**
     * Landing opens in splashContainer, while create-profile opens in entranceContainer.
     */
    private fun navigateToLoginScreen() {
        (activity as? EntranceActivity)?.openFragment(
            landingScreen,
            splashContainer
        )
    }

    private fun navigateToCreateProfileScreen() {
        (activity as? EntranceActivity)?.openFragment(
            createProfileScreen,
            entranceContainer,
            isContainerAndFragmentCallNeeded = true
        )
    }

    /**
     * Starts the activity built by createIntent with isOpenFromNotification set to true. context!!
     * throws if the fragment is no longer attached.
     */
    private fun navigateToHomeFragment() {
        startActivity(context!!.createIntent(isOpenFromNotification = true))
    }

    /**
     * Attaches the token observer first and then starts checkTokens, so the check result is
     * delivered to it.
     */
    private fun observeTokenRefresh() {
        tokenRefreshGuardian.tokenState.observe(this, Observer { tokenRefreshState ->
            if (tokenRefreshState is UIResultState.Loading || tokenRefreshState is UIResultState.Empty) {
                // Empty is skipped as well as Loading, so the reset values set below trigger
                // nothing.
                return@Observer
            } else if (tokenRefreshState is UIResultState.Error) {
                // The state is reset to Empty before the message is shown, so this observer does
                // not handle the same result again.
                tokenRefreshGuardian.tokenState.value = UIResultState.Empty()
                val snackbar = Snackbar.make(view!!, getString(R.string.token_refresh_required_exception), Snackbar.LENGTH_LONG)
                snackbar.setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red)).show()
            } else if (tokenRefreshState is UIResultState.Success) {
                // A successful check is also reset to Empty, so the same result does not start the
                // home activity twice.
                tokenRefreshGuardian.tokenState.value = UIResultState.Empty()

                if (tokenRefreshState.data) {
                    navigateToHomeFragment()
                } else {
                    val snackbar = Snackbar.make(view!!, getString(R.string.token_refresh_required_exception), Snackbar.LENGTH_LONG)
                    snackbar.setSnackbarBackgroundColor(ContextCompat.getColor(context!!, R.color.saturated_red)).show()
                }
            }
        })

        tokenRefreshGuardian.checkTokens()
    }

    override fun onSelected() {
        // As on landing, nothing is tracked while the fragment is detached from its activity.
        activity?.let { logger.trackScreen(activity = it, screenName = "Splash Screen") }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
