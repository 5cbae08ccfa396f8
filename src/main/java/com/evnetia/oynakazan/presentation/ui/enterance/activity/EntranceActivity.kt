/*
 * Runs the entrance flow (splash, landing, SMS login and confirmation, profile creation, country
 * code picker) by handing all navigation to FragmentContainerStackManager. The manager gets two
 * callbacks from here: containerSelector switches which container views are visible, and
 * fragmentCreator builds a new fragment for each Screen. onCreate builds the manager, stores
 * content and screen dimensions in ui_prefs, then either opens the splash container or rebuilds
 * the saved stacks; onSaveInstanceState writes those stacks under the same two keys. Back presses
 * go through the manager's navigateBack, and the activity finishes when it returns false.
 */
package com.evnetia.oynakazan.presentation.ui.enterance.activity

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.presentation.saveContentHeight
import com.evnetia.oynakazan.presentation.saveScreenHeight
import com.evnetia.oynakazan.presentation.saveScreenRatio
import com.evnetia.oynakazan.presentation.saveScreenWidth
import com.evnetia.oynakazan.presentation.base.SessionActivity
import com.evnetia.oynakazan.presentation.navigation.ContainerSpec
import com.evnetia.oynakazan.presentation.navigation.CountryCodeContainer
import com.evnetia.oynakazan.presentation.navigation.CountryCodeScreen
import com.evnetia.oynakazan.presentation.navigation.CreateProfileScreen
import com.evnetia.oynakazan.presentation.navigation.EntranceContainer
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.BackMode
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerSelector
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.FragmentCreator
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.IconController
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.StackChangeListener
import com.evnetia.oynakazan.presentation.navigation.LandingScreen
import com.evnetia.oynakazan.presentation.navigation.bundleFromScreenStackMap
import com.evnetia.oynakazan.presentation.navigation.containerStackFromTags
import com.evnetia.oynakazan.presentation.navigation.entranceContainer
import com.evnetia.oynakazan.presentation.navigation.screenStackMapFromBundle
import com.evnetia.oynakazan.presentation.navigation.splashContainer
import com.evnetia.oynakazan.presentation.navigation.countryCodeContainer
import com.evnetia.oynakazan.presentation.navigation.tagsFromContainerStack
import com.evnetia.oynakazan.presentation.navigation.Screen
import com.evnetia.oynakazan.presentation.navigation.SmsConfirmationScreen
import com.evnetia.oynakazan.presentation.navigation.SmsLoginScreen
import com.evnetia.oynakazan.presentation.navigation.SplashContainer
import com.evnetia.oynakazan.presentation.navigation.SplashScreen
import com.evnetia.oynakazan.presentation.ui.enterance.CountryCodesFragment
import com.evnetia.oynakazan.presentation.ui.enterance.CreateProfileFragment
import com.evnetia.oynakazan.presentation.ui.enterance.screens.LandingFragment
import com.evnetia.oynakazan.presentation.ui.enterance.screens.SplashFragment
import com.evnetia.oynakazan.presentation.ui.enterance.smsconfirmation.SmsConfirmationFragment
import com.evnetia.oynakazan.presentation.ui.enterance.smsconfirmation.SmsLoginFragment
import com.evnetia.oynakazan.presentation.ui.screenAspectRatio
import com.evnetia.oynakazan.presentation.ui.screenHeight
import com.evnetia.oynakazan.presentation.ui.screenWidthOfActivity
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.show
import kotlinx.android.synthetic.main.entrance_activity.*
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named
import java.util.Stack

/**
 * Implements IconController through showIcon and resetIcon, which drive the back arrow in the
 * activity's own layout.
 */
class EntranceActivity : SessionActivity(), IconController {

    /**
     * Assigned in onCreate before anything else touches it; onSaveInstanceState, onBackPressed,
     * openFragment and openContainer all assume onCreate has already run.
     */
    private lateinit var fragmentContainerStackManager: FragmentContainerStackManager

    /**
     * Lazy because it reads synthetic view references from entrance_activity, which exist only
     * after setContentView; its first use is inside onCreate after that call. Each branch sets the
     * visibility of all five views so no state leaks from the previous container. Any
     * ContainerSpec other than the three handled types throws a RuntimeException.
     */
    private val containerSelector by lazy {
        object : ContainerSelector {
            override fun select(container: ContainerSpec) {
                when (container) {
                    is EntranceContainer -> {
                        entrance_container.show()
                        splash_container.hide()
                        country_code_container.hide()
                        view_dialog_background.hide()
                        image_logo.show()

                    }
                    is SplashContainer -> {
                        entrance_container.hide()
                        splash_container.show()
                        image_logo.hide()
                        view_dialog_background.hide()
                        country_code_container.hide()

                    }
                    is CountryCodeContainer -> {
                        // The country code container is drawn over a still-visible entrance
                        // container. view_dialog_background is shown only in this branch, and its
                        // click listener in onCreate calls onBackPressed, so tapping outside the
                        // picker goes back.
                        splash_container.hide()
                        entrance_container.show()
                        view_dialog_background.show()
                        country_code_container.show()
                        image_logo.show()
                    }
                    else -> throw RuntimeException("Unhandled Container Type!")
                }
            }
        }
    }
    /**
     * Maps each Screen type to a newly constructed fragment and returns it paired with the same
     * screen object. A Screen type not listed here throws a RuntimeException, so every new screen
     * needs a branch.
     */
    private val fragmentCreator by lazy {
        object : FragmentCreator {
            override fun create(screen: Screen, bundle: Bundle?): Pair<Fragment, Screen> {

                return when (screen) {
                    is SplashScreen -> Pair(
                        SplashFragment(),
                        screen
                    )
                    is LandingScreen -> Pair(
                        LandingFragment(),
                        screen
                    )
                    is SmsLoginScreen -> Pair(
                        SmsLoginFragment(),
                        screen
                    )
                    is SmsConfirmationScreen -> Pair(
                        SmsConfirmationFragment(),
                        screen
                    )
                    is CreateProfileScreen -> Pair(
                        CreateProfileFragment(),
                        screen
                    )
                    is CountryCodeScreen -> Pair(
                        CountryCodesFragment(),
                        screen
                    )
                    else -> throw RuntimeException("Unhandled In Container Type!")
                }
            }
        }
    }

    /**
     * Koin-injected preferences under the "ui_prefs" qualifier; they receive the content height
     * and the screen ratio, height and width saved in onCreate.
     */
    private val uiSharedPreferences: SharedPreferences by inject(named("ui_prefs"))
    private val logger: AnalyticsTracker by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.entrance_activity)

        // A new manager is built on every onCreate, including after recreation; its state then
        // comes only from restoreStack below, not from the old instance.
        fragmentContainerStackManager = FragmentContainerStackManager(
            supportFragmentManager,
            logger
        )



        // The on-screen back arrow follows the same path as the system back button, so it pops one
        // step or finishes the activity.
        image_back.setOnClickListener {
            onBackPressed()
        }

        view_dialog_background.setOnClickListener {
            onBackPressed()
        }


        // get content height and save
        if(ViewCompat.isLaidOut(layout_root) && !layout_root.isLayoutRequested) {
            // The root has already been laid out and no new layout is pending, so its height is
            // final and can be stored at once.
            saveContentHeight(uiSharedPreferences, layout_root.height)
        } else {
            // Otherwise the height is still 0 or stale, so it is read in the first layout
            // callback.
            layout_root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                ) {
                    // The listener removes itself first, so the content height is stored once;
                    // later layout changes such as keyboard resizing do not overwrite it.
                    view.removeOnLayoutChangeListener(this)
                    saveContentHeight(uiSharedPreferences, view.height)
                }
            })
        }

        // get device info and save
        saveScreenRatio(uiSharedPreferences, screenAspectRatio)
        // Screen metrics are saved on every onCreate, recreation included, so the stored values
        // follow rotation or resizing.
        saveScreenHeight(uiSharedPreferences, screenHeight)
        saveScreenWidth(uiSharedPreferences, screenWidthOfActivity)


        // A fresh launch always opens the splash container; restored state is read only when the
        // system recreates the activity.
        if (savedInstanceState == null) {
            fragmentContainerStackManager.selectContainer(
                container = splashContainer,
                containerSelector = containerSelector,
                fragmentCreator = fragmentCreator
            )
        } else {

            // This key must match the one written in onSaveInstanceState.
            val containerTags: ArrayList<String>? =
                savedInstanceState.getStringArrayList("fragment_container_stack_state")

            // Restoring needs both the container stack and the per-container screen stacks. If
            // either saved entry is missing or empty, the activity falls back to the splash
            // container instead of rebuilding partly.
            if (containerTags.isNullOrEmpty()) {
                fragmentContainerStackManager.selectContainer(
                    container = splashContainer,
                    containerSelector = containerSelector,
                    fragmentCreator = fragmentCreator
                )
            } else {
                // Turns the saved tag list back into a stack of ContainerSpec, keeping the saved
                // order.
                val containerStack: Stack<ContainerSpec> = containerStackFromTags(
                    containerTags,
                    logger
                )

                val fragmentInContainerTagBundle: Bundle? =
                    savedInstanceState.getBundle("fragment_in_container_stack_state")


                if (fragmentInContainerTagBundle == null || fragmentInContainerTagBundle.isEmpty) {
                    fragmentContainerStackManager.selectContainer(
                        container = splashContainer,
                        containerSelector = containerSelector,
                        fragmentCreator = fragmentCreator
                    )
                } else {
                    // Rebuilds a map from container tag to that container's screen stack.
                    val inContainerScreenStackMap: Map<String, Stack<Screen>> =
                        screenStackMapFromBundle(
                            bundle = fragmentInContainerTagBundle,
                            logger = logger
                        )

                    // toMutableMap hands restoreStack a new map, so the manager can add or remove
                    // container entries without touching the map built here.
                    fragmentContainerStackManager.restoreStack(
                        containerStackRestored = containerStack,
                        inContainerStackMapRestored = inContainerScreenStackMap.toMutableMap(),
                        containerSelector = containerSelector,
                        fragmentCreator = fragmentCreator
                    )
                }
            }
        }

        fragmentContainerStackManager.setContainerListener(ContainerListener())

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // For example, a container stack holding splash then entrance, plus a map with a screen
        // stack for each, is saved as a two-tag list and a bundle; if either is empty, nothing is
        // written.
        val containerStack: Stack<ContainerSpec> = fragmentContainerStackManager.containerStack
        if (containerStack.isNotEmpty()) {
            val inContainerScreenStackMap: Map<String, Stack<Screen>> =
                fragmentContainerStackManager.inContainerStackMap


            if (inContainerScreenStackMap.isNotEmpty()) {
                // These keys must match the ones read in onCreate. State is written only when both
                // stacks are non-empty, so an empty stack recreates into the splash container.
                outState.putStringArrayList(
                    "fragment_container_stack_state",
                    tagsFromContainerStack(containerStack, logger)
                )
                outState.putBundle(
                    "fragment_in_container_stack_state",
                    bundleFromScreenStackMap(inContainerScreenStackMap, logger)
                )
            }
        }

    }

    /**
     * navigateBack returns true when the manager took one step back, and nothing more is needed.
     * False means there is nowhere to go back to, so the activity closes.
     */
    override fun onBackPressed() {
        if (fragmentContainerStackManager.navigateBack(
                containerSelector = containerSelector,
                fragmentCreator = fragmentCreator
            )
        )
        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 finishAfterTransition lets an exit transition run before finishing;
                // older versions call plain finish.
                finishAfterTransition()
            } else {
                finish()
            }
        }
    }

    /**
     * Resetting the icon is handled as one back press, so it can also finish the activity when the
     * stacks have nothing left to pop.
     */
    override fun resetIcon() {
        onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart rather than onCreate, so the colour is applied again each time the
        // activity becomes visible.
        setStatusBarColor(ContextCompat.getColor(this, R.color.primaryDarkColor))
    }

    override fun showIcon(show: Boolean, icon: BackMode) {

        // BackMode.BACK is the only mode handled; show true makes image_back visible and false
        // hides it.
        when (icon) {
            BackMode.BACK -> {
                if (show) image_back.show() else image_back.hide()
            }
        }
    }

    /**
     * Asks the manager to show a screen in the given container. The container visibility callback
     * is passed only when isContainerAndFragmentCallNeeded is true, and null is passed otherwise.
     */
    fun openFragment(
            screen: Screen,
            container: ContainerSpec,
            bundle: Bundle? = null,
            addToBackStack: Boolean = false,
            isContainerAndFragmentCallNeeded: Boolean = false
    ) {
        // Requests that arrive after the activity has started finishing are dropped, so no
        // fragment work is started on a closing activity.
        if (!isFinishing) {
            fragmentContainerStackManager.selectScreen(
                screen = screen,
                container = container,
                containerSelector = if (isContainerAndFragmentCallNeeded) containerSelector else null,
                fragmentCreator = fragmentCreator,
                bundle = bundle
            )
        }
    }

    /**
     * Unlike openFragment, this always passes containerSelector, so the views are switched for the
     * new container. Calls are also ignored once isFinishing is true.
     */
    fun openContainer(
            container: ContainerSpec,
            bundle: Bundle? = null
    ) {
        if (!isFinishing) {
            fragmentContainerStackManager.selectContainer(
                container = container,
                containerSelector = containerSelector,
                fragmentCreator = fragmentCreator,
                bundle = bundle
            )
        }
    }

    /**
     * Receives the manager's forward and back container events. onForward compares container.tag
     * with the tags of the three known container specs.
     */
    private class ContainerListener : StackChangeListener {

        override fun onForward(container: ContainerSpec) {
            when (container.tag) {
                entranceContainer.tag -> {

                }
                countryCodeContainer.tag -> {

                }
                splashContainer.tag -> {

                }
            }
        }

        override fun onBack(container: ContainerSpec) {}

    }





}
