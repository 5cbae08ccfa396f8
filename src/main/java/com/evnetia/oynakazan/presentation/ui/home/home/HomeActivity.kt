/*
 * Hosts the home area of the app and hands all fragment navigation to a
 * FragmentContainerStackManager, which keeps a stack of containers and a stack of screens inside
 * each one. onCreate either opens the home container fresh or rebuilds both stacks from the
 * saved-state bundle. onSaveInstanceState writes them back under the same two keys. Back presses
 * go to the manager first, and the activity finishes only when the manager has nothing to pop.
 * While the activity is started, a coroutine polls the view model until a contest can be joined,
 * and purchase events from EventBus update the profile wildcards.
 */
package com.evnetia.oynakazan.presentation.ui.home.home

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.EventBus
import com.evnetia.oynakazan.domain.formatThrowable
import com.evnetia.oynakazan.presentation.base.SessionActivity
import com.evnetia.oynakazan.presentation.billing.PlayBillingManager
import com.evnetia.oynakazan.presentation.model.PurchaseSuccessEvent
import com.evnetia.oynakazan.presentation.model.RenderNextContent
import com.evnetia.oynakazan.presentation.navigation.CountryCodeContainer
import com.evnetia.oynakazan.presentation.navigation.CountryCodeScreen
import com.evnetia.oynakazan.presentation.navigation.ContainerSpec
import com.evnetia.oynakazan.presentation.navigation.EarningsScreen
import com.evnetia.oynakazan.presentation.navigation.EditProfileScreen
import com.evnetia.oynakazan.presentation.navigation.FeedbackScreen
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.HomeContainer
import com.evnetia.oynakazan.presentation.navigation.HomeScreen
import com.evnetia.oynakazan.presentation.navigation.HowToPlayScreen
import com.evnetia.oynakazan.presentation.navigation.bundleFromScreenStackMap
import com.evnetia.oynakazan.presentation.navigation.containerStackFromTags
import com.evnetia.oynakazan.presentation.navigation.homeContainer
import com.evnetia.oynakazan.presentation.navigation.screenStackMapFromBundle
import com.evnetia.oynakazan.presentation.navigation.countryCodeContainer
import com.evnetia.oynakazan.presentation.navigation.tagsFromContainerStack
import com.evnetia.oynakazan.presentation.navigation.NotificationSettingsScreen
import com.evnetia.oynakazan.presentation.navigation.ParamTransferScreen
import com.evnetia.oynakazan.presentation.navigation.AboutScreen
import com.evnetia.oynakazan.presentation.navigation.BankTransferScreen
import com.evnetia.oynakazan.presentation.navigation.Screen
import com.evnetia.oynakazan.presentation.navigation.ShopScreen
import com.evnetia.oynakazan.presentation.navigation.SiralamaScreen
import com.evnetia.oynakazan.presentation.ui.editprofile.EditProfileFragment
import com.evnetia.oynakazan.presentation.ui.enterance.CountryCodesFragment
import com.evnetia.oynakazan.presentation.ui.home.banktransfer.BankTransferFragment
import com.evnetia.oynakazan.presentation.ui.home.banktransfer.EarningsFragment
import com.evnetia.oynakazan.presentation.ui.home.banktransfer.ParamTransferFragment
import com.evnetia.oynakazan.presentation.ui.home.leaderboard.LeaderboardFragment
import com.evnetia.oynakazan.presentation.ui.home.shop.ShopFragment
import com.evnetia.oynakazan.presentation.ui.screens.AboutFragment
import com.evnetia.oynakazan.presentation.ui.screens.FeedbackFragment
import com.evnetia.oynakazan.presentation.ui.screens.HowToPlayFragment
import com.evnetia.oynakazan.presentation.ui.screens.NotificationSettingsFragment
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.home_activity.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as the manager's IconController. resetIcon goes through the same back handling as the
 * system back button.
 */
class HomeActivity : SessionActivity(), FragmentContainerStackManager.IconController {
    private val homeViewModel: HomeViewModel by viewModel()
    /**
     * Added as a lifecycle observer in onCreate, so it receives this activity's lifecycle events.
     */
    val playBillingManager: PlayBillingManager by inject()
    private val logger: AnalyticsTracker by inject()

    /**
     * Created anew in every onCreate, including after recreation, because restoreStack and
     * selectContainer both need it before any fragment is shown.
     */
    private lateinit var fragmentContainerStackManager: FragmentContainerStackManager
    /**
     * Replaced with a fresh Job on each start. It is guarded by isInitialized in both start and
     * stop because the first start has no earlier job to cancel.
     */
    private lateinit var timerJob: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so vector drawables referenced from
        // resources in the inflated layout already resolve through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_activity)
        lifecycle.addObserver(playBillingManager)

        fragmentContainerStackManager = FragmentContainerStackManager(supportFragmentManager, logger)
        // Three cases fall back to a fresh home container: no saved state, no container tags, or a
        // missing or empty in-container bundle. restoreStack runs only when both saved parts are
        // present.
        when {
            savedInstanceState == null -> fragmentContainerStackManager.selectContainer(
                homeContainer,
                containerSelector,
                fragmentCreator
            )
            else -> {
                // This key and the one read below must match the keys written in
                // onSaveInstanceState.
                val containerTags = savedInstanceState.getStringArrayList("fragment_container_stack_state")
                when {
                    containerTags.isNullOrEmpty() -> fragmentContainerStackManager.selectContainer(
                        homeContainer,
                        containerSelector,
                        fragmentCreator
                    )
                    else -> {
                        val containerStack = containerStackFromTags(containerTags, logger)
                        val inContainerTagsState = savedInstanceState.getBundle("fragment_in_container_stack_state")
                        when {
                            inContainerTagsState == null || inContainerTagsState.isEmpty -> fragmentContainerStackManager.selectContainer(
                                homeContainer,
                                containerSelector,
                                fragmentCreator
                            )
                            else -> {
                                // The tag list and the bundle are turned back into container specs
                                // and per-container screen stacks, with the logger passed along to
                                // both converters.
                                val screenStack =
                                    screenStackMapFromBundle(inContainerTagsState, logger)
                                // toMutableMap hands the manager a new mutable LinkedHashMap built
                                // from the restored stacks.
                                fragmentContainerStackManager.restoreStack(
                                    containerStack,
                                    screenStack.toMutableMap(),
                                    containerSelector,
                                    fragmentCreator
                                )
                            }
                        }
                    }
                }
            }
        }

        fragmentContainerStackManager.setContainerListener(object :
            FragmentContainerStackManager.StackChangeListener {
            override fun onForward(container: ContainerSpec) {
                when (container.tag) {
                    homeContainer.tag -> {

                    }
                    countryCodeContainer.tag -> {

                    }
                }
            }

            override fun onBack(container: ContainerSpec) {
            }
        })
    }

    /**
     * State is written only when both the container stack and the screen map are non-empty. For
     * example, a stack holding only the home container with an empty screen map saves nothing, so
     * on recreation onCreate finds no tags and opens the home container fresh.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val containerStack = fragmentContainerStackManager.containerStack
        when {
            containerStack.isNotEmpty() -> {
                val screenStack = fragmentContainerStackManager.inContainerStackMap
                when {
                    screenStack.isNotEmpty() -> {
                        outState.putStringArrayList("fragment_container_stack_state", tagsFromContainerStack(containerStack, logger))
                        outState.putBundle("fragment_in_container_stack_state", bundleFromScreenStackMap(screenStack, logger))
                    }
                }
            }
        }
    }

    /**
     * super runs first, so the base class sets up its subscriptions before this one. disposables!!
     * throws if the base class has not created the disposable container by this point.
     */
    override fun subscribeEvents() {
        super.subscribeEvents()
        // Events are moved to the main thread so the view model's profileWildcards value is only
        // written from the UI thread. Errors are logged as a cancelled "ui" event that records the
        // throwable and the caller.
        EventBus.observe(PurchaseSuccessEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    val bundle = Bundle()
                    bundle.putString("exception", formatThrowable(it))
                    bundle.putString("caller", "HomeActivity->subscribeToEventBusStartStop")
                    logger.trackStatefulEvent("ui", bundle, ResultState.Cancelled)
                },
                onNext = {
                    homeViewModel.profileWildcards.value = it.wildcards
                }
            ).addTo(disposables!!)
    }

    /**
     * Polling runs only between onStart and onStop, so no check runs while the activity is not
     * visible.
     */
    override fun onStart() {
        super.onStart()
        startIsLiveCheck()
    }

    override fun onStop() {
        super.onStop()
        stopIsLiveCheck()
    }

    override fun onBackPressed() {
        // While a payment is pending, back is swallowed entirely. This also blocks resetIcon,
        // which routes here.
        if(homeViewModel.pendingPayment) return
        // navigateBack returns false when the manager has nothing left to pop, and only then does
        // the activity close.
        if(!fragmentContainerStackManager.navigateBack(containerSelector, fragmentCreator)){
            when{
                // On API 21 and above, finishAfterTransition lets any exit transition play before
                // the activity closes.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> finishAfterTransition()
                else -> finish()
            }
        }
    }

    override fun resetIcon() {
        onBackPressed()
    }

    override fun showIcon(show: Boolean, icon: FragmentContainerStackManager.BackMode) {

    }

    /**
     * Each start cancels any earlier poll and begins a new one.
     */
    private fun startIsLiveCheck(){
        if (this::timerJob.isInitialized) timerJob.cancel()
        // A new Job is needed because children launched under an already cancelled Job are
        // cancelled at once. Passing it to launch makes the coroutine its child, so cancelling
        // timerJob stops the loop through isActive.
        timerJob = Job()
        // poll every 10 seconds until the contest can be joined
        launch(timerJob) {
            while (isActive){
                when{
                    // If the contest is already joinable when the loop starts, the job is
                    // cancelled and nothing is posted. RenderNextContent is posted only when a
                    // refresh changes the flag to true.
                    homeViewModel.canJoinContest -> {
                        timerJob.cancel()
                    }
                    else -> {
                        homeViewModel.updateCanJoinContest()
                        when{
                            homeViewModel.canJoinContest -> {
                                // Cancelling first makes isActive false, so the loop ends after
                                // this pass. post is not suspending, so it still runs. The event
                                // is therefore sent at most once per start.
                                timerJob.cancel()
                                // Otherwise the loop waits 10000 ms, so a contest that opens is
                                // noticed within about ten seconds after the previous refresh.
                                EventBus.post(RenderNextContent)
                            }
                            else -> delay(10000L)
                        }
                    }
                }
            }
        }
    }

    private fun stopIsLiveCheck() {
        if (this::timerJob.isInitialized) timerJob.cancel()
    }

    /**
     * Lazy, so it is built on first use in onCreate, after setContentView has inflated
     * country_code_container. The home container hides that view and the country-code container
     * shows it. Any other ContainerSpec throws.
     */
    private val containerSelector: FragmentContainerStackManager.ContainerSelector by lazy {
        object : FragmentContainerStackManager.ContainerSelector {
            override fun select(container: ContainerSpec) {
                when(container){
                    is HomeContainer -> country_code_container.hide()
                    is CountryCodeContainer -> country_code_container.show()
                    else -> throw RuntimeException("Unhandled Container Type!")
                }
            }
        }
    }

    /**
     * Maps each Screen subtype to a new fragment and returns the same screen instance with it.
     * ShopFragment is built through its create factory, while the others use their constructors.
     * An unmatched screen throws a RuntimeException.
     */
    private val fragmentCreator: FragmentContainerStackManager.FragmentCreator by lazy {
        object: FragmentContainerStackManager.FragmentCreator{
            override fun create(screen: Screen, bundle: Bundle?): Pair<Fragment, Screen> {
                when(screen){
                    is HomeScreen -> return Pair(HomeFragment(), screen)
                    is EditProfileScreen -> return Pair(EditProfileFragment(), screen)
                    is EarningsScreen -> return Pair(EarningsFragment(), screen)
                    is ShopScreen -> return Pair(ShopFragment.create(), screen)
                    is BankTransferScreen -> return Pair(BankTransferFragment(), screen)
                    is ParamTransferScreen -> return Pair(ParamTransferFragment(), screen)
                    is AboutScreen -> return Pair(AboutFragment(), screen)
                    is FeedbackScreen -> return Pair(FeedbackFragment(), screen)
                    is HowToPlayScreen -> return Pair(HowToPlayFragment(), screen)
                    is NotificationSettingsScreen -> return Pair(NotificationSettingsFragment(), screen)
                    is SiralamaScreen -> return Pair(LeaderboardFragment(), screen)
                    is CountryCodeScreen -> return Pair(CountryCodesFragment(), screen)
                    else -> throw RuntimeException("Unhandled In Container Type!")
                }
            }
        }
    }

    /**
     * Requests made while the activity is finishing are dropped, so no fragment transaction starts
     * on a closing activity.
     */
    fun openInContainer(
        screen: Screen,
        container: ContainerSpec,
        bundle: Bundle? = null,
        setIconActions: Boolean = false,
        clearCurrent: Boolean = false
    ) {
        when {
            isFinishing -> return
            else -> {
                fragmentContainerStackManager.selectScreen(
                    screen,
                    container,
                    when {
                        // The container selector is passed only when clearCurrent is set.
                        // Otherwise null goes to selectScreen, and the container view's visibility
                        // is not touched by this call.
                        clearCurrent -> containerSelector
                        else -> null
                    },
                    fragmentCreator,
                    bundle,
                    setIconActions
                )
            }
        }
    }

    /**
     * Unlike openInContainer, this always passes the selector, so switching containers also
     * updates country_code_container's visibility. It is likewise ignored while finishing.
     */
    fun openContainer(container: ContainerSpec, bundle: Bundle? = null){
        when {
            isFinishing -> return
            else -> {
                fragmentContainerStackManager.selectContainer(
                    container,
                    containerSelector,
                    fragmentCreator,
                    bundle
                )
            }
        }
    }
}
