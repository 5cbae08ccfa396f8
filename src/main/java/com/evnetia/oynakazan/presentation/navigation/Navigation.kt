/*
 * Declares the app's screens and the containers grouping them as top-level singletons, plus
 * functions that save and restore navigation state through Android Bundles and factories for
 * transitions. Saving turns the container stack into a list of container tags, and turns each
 * container's screen stack into a tag list stored under its own key. Restoring maps every tag back
 * through a when to the same singleton, so restored stacks hold the very instances declared here.
 * An undeclared tag makes restoring throw, and each public save or restore call on empty input
 * logs a cancelled analytics event and then throws.
 */
package com.evnetia.oynakazan.presentation.navigation

import android.os.Bundle
import android.view.Gravity
import android.view.animation.LinearInterpolator
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ResultState
import java.util.LinkedHashMap
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition.SlideTransition
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition.TimedTransition
import java.util.Stack

// 1. Screens:
// --> Lowest level of our navigation system
// --> Held by a container
private val splashScreen = SplashScreen(storeInStack = false)

/**
 * Built with storeInStack false like splashScreen and shares splashContainer with it, but is
 * public while splashScreen stays private to this file.
 */
val landingScreen = LandingScreen(storeInStack = false)

private val smsLoginScreen = SmsLoginScreen()

val smsConfirmationScreen = SmsConfirmationScreen()

val createProfileScreen = CreateProfileScreen()

private val countryCodeScreen = CountryCodeScreen()

val homeScreen = HomeScreen()

val editProfileScreen = EditProfileScreen()

val earningsScreen = EarningsScreen()

val shopScreen = ShopScreen()

val bankTransferScreen = BankTransferScreen()

private val paramTransferScreen = ParamTransferScreen()

val aboutScreen = AboutScreen()

val feedbackScreen = FeedbackScreen()

val howToPlayScreen = HowToPlayScreen()

private val notificationSettingsScreen = NotificationSettingsScreen()

val siralamaScreen = SiralamaScreen()

// 2. Containers:
// --> Contains 1 or more than 1 Screen
// --> Provides access to all Screens inside
val splashContainer = SplashContainer(
    defaultScreen = splashScreen,
    screens = listOf(
        splashScreen,
        landingScreen,
    )
)

val entranceContainer = EntranceContainer(
    defaultScreen = smsLoginScreen,
    screens = listOf(
        smsLoginScreen,
        smsConfirmationScreen,
        createProfileScreen,
    )
)

val countryCodeContainer = CountryCodeContainer(
    defaultScreen = countryCodeScreen,
    screens = listOf(
        countryCodeScreen,
    )
)

/**
 * Groups eleven screens with homeScreen as default; a screen added here also needs a branch in
 * screenStackFromTags, or restoring a saved stack holding it throws.
 */
val homeContainer = HomeContainer(
    defaultScreen = homeScreen,
    screens = listOf(
        homeScreen,
        editProfileScreen,
        earningsScreen,
        shopScreen,
        bankTransferScreen,
        paramTransferScreen,
        aboutScreen,
        feedbackScreen,
        howToPlayScreen,
        notificationSettingsScreen,
        siralamaScreen
    )
)

// Tags of the containers in the stack, so the stack can be saved into a Bundle
fun tagsFromContainerStack(containerStack: Stack<ContainerSpec>, logger: AnalyticsTracker): ArrayList<String> {
    // An empty stack counts as an error: the event records the caller name and the emptiness flag,
    // always true in this branch, before throwing.
    return if (containerStack.isNotEmpty()) {
        ArrayList<String>().apply {
            // Stack is a Vector, so forEach runs from index 0, the bottom, upward; the first tag
            // names the bottom container and the last the top.
            containerStack.forEach { container -> add(container.tag) }
        }
    } else {
        val bundle = Bundle().apply {
            putString("caller", "getTagsOfContainerStack")
            putString("data", "containerStack.isEmpty():${containerStack.isEmpty()}")
        }
        logger.trackStatefulEvent("fragment_container", params = bundle, state = ResultState.Cancelled)
        throw RuntimeException("Empty 'containerStack' can not be saved/restored!")
    }
}

// Rebuilds the container stack from saved tags
fun containerStackFromTags(tags: ArrayList<String>, logger: AnalyticsTracker): Stack<ContainerSpec> {
    // Tags are pushed with add in saved order, so the top container comes back on top;
    // ["home_container"] yields a one-element stack holding homeContainer.
    return if (tags.isNotEmpty()) {
        Stack<ContainerSpec>().apply {
            tags.forEach { tag ->
                when (tag) {
                    entranceContainer.tag -> {
                        add(entranceContainer)
                    }
                    splashContainer.tag -> {
                        add(splashContainer)
                    }
                    countryCodeContainer.tag -> {
                        add(countryCodeContainer)
                    }
                    homeContainer.tag -> {
                        add(homeContainer)
                    }
                    else -> {
                        // An unknown tag aborts the whole restore, so no partly built stack is
                        // returned.
                        throw RuntimeException("Container belonging to Tag '$tag' can not be found!")
                    }
                }
            }
        }
    } else {
        val bundle = Bundle().apply {
            putString("caller", "getTagsOfContainerStack")
            putString("data", "tags.isEmpty(): ${tags.isEmpty()}")
        }
        logger.trackStatefulEvent("fragment_container", params = bundle, state = ResultState.Cancelled)
        throw RuntimeException("Empty 'tags' can not be saved/restored!")
    }
}

/**
 * Unlike the public functions, an empty stack is allowed here and gives an empty list, in
 * bottom-to-top order.
 */
private fun screenTagsFromStack(stack: Stack<Screen>): ArrayList<String> {
    return ArrayList<String>().apply {
        stack.forEach { screen -> add(screen.tag) }
    }
}

/**
 * Covers each of the 17 screens declared above; an empty list gives an empty stack, and an unknown
 * tag throws, dropping the screens read so far.
 */
private fun screenStackFromTags(tags: ArrayList<String>): Stack<Screen> {
    return Stack<Screen>().apply {
        tags.forEach { tag ->
            when (tag) {
                splashScreen.tag -> {
                    add(splashScreen)
                }
                landingScreen.tag -> {
                    add(landingScreen)
                }
                smsLoginScreen.tag -> {
                    add(smsLoginScreen)
                }
                smsConfirmationScreen.tag -> {
                    add(smsConfirmationScreen)
                }
                createProfileScreen.tag -> {
                    add(createProfileScreen)
                }
                countryCodeScreen.tag -> {
                    add(countryCodeScreen)
                }
                homeScreen.tag -> {
                    add(homeScreen)
                }
                editProfileScreen.tag -> {
                    add(editProfileScreen)
                }
                earningsScreen.tag -> {
                    add(earningsScreen)
                }
                shopScreen.tag -> {
                    add(shopScreen)
                }
                bankTransferScreen.tag -> {
                    add(bankTransferScreen)
                }
                paramTransferScreen.tag -> {
                    add(paramTransferScreen)
                }
                aboutScreen.tag -> {
                    add(aboutScreen)
                }
                feedbackScreen.tag -> {
                    add(feedbackScreen)
                }
                howToPlayScreen.tag -> {
                    add(howToPlayScreen)
                }
                notificationSettingsScreen.tag -> {
                    add(notificationSettingsScreen)
                }
                siralamaScreen.tag -> {
                    add(siralamaScreen)
                }
                else -> {
                    throw RuntimeException("Screen belonging to Tag '$tag' can not be found!")
                }
            }
        }
    }
}

// Saves the screen stack of each container under the container's key
fun bundleFromScreenStackMap(map: Map<String, Stack<Screen>>, logger: AnalyticsTracker): Bundle {
    // Each stack is stored as a string list under its key, so "home_container" mapped to
    // homeScreen then howToPlayScreen becomes ["home_screen", "how_to_play_screen"]; a map holding
    // only empty stacks still passes this check.
    return if (map.isNotEmpty()) {
        Bundle().apply {
            map.forEach { (tag, inContainerStack) -> putStringArrayList(tag, screenTagsFromStack(inContainerStack)) }
        }
    } else {
        val bundle = Bundle().apply {
            putString("caller", "getListOfInContainerStackMap")
            putString("data", "map.isEmpty(): ${map.isEmpty()}")
        }
        logger.trackStatefulEvent("fragment_container", params = bundle, state = ResultState.Cancelled)
        throw RuntimeException("Empty 'nContainerStackMap' can not be saved/restored!")
    }
}

// Restores the screen stack of each container from a saved Bundle
fun screenStackMapFromBundle(bundle: Bundle, logger: AnalyticsTracker): Map<String, Stack<Screen>> {
    // Only an empty bundle is rejected; keys holding empty lists restore as empty stacks.
    return if (!bundle.isEmpty()) {
        LinkedHashMap<String, Stack<Screen>>().apply {
            // Every key must hold a string list, since getStringArrayList returns null otherwise
            // and the !! then throws; the map keeps keySet's order.
            bundle.keySet().forEach { key ->
                this[key] = screenStackFromTags(bundle.getStringArrayList(key)!!)
            }
        }
    } else {
        val eventBundle = Bundle().apply {
            putString("caller", "getInContainerStackMapFromTags")
            putString("data", "bundle.isEmpty(): ${bundle.isEmpty()}")
        }
        logger.trackStatefulEvent("fragment_container", params = eventBundle, state = ResultState.Cancelled)
        throw RuntimeException("Empty 'bundle' can not be saved/restored!")
    }
}

/**
 * Slides at Gravity.START, the left edge in left-to-right layouts and the right in right-to-left
 * ones, for 350 ms at constant speed; startSlideTransitionBack builds an equal value.
 */
fun startSlideTransition(): Transition {
    return SlideTransition(
        duration = 350L,
        interpolator = LinearInterpolator(),
        slideEdge = Gravity.START,
    )
}

/**
 * Same as startSlideTransition but at Gravity.END; endSlideTransitionBack builds an equal value.
 */
fun endSlideTransition(): Transition {
    return SlideTransition(
        duration = 350L,
        interpolator = LinearInterpolator(),
        slideEdge = Gravity.END,
    )
}

fun endSlideTransitionBack(): Transition {
    return SlideTransition(
        duration = 350L,
        interpolator = LinearInterpolator(),
        slideEdge = Gravity.END,
    )
}

fun startSlideTransitionBack(): Transition {
    return SlideTransition(
        duration = 350L,
        interpolator = LinearInterpolator(),
        slideEdge = Gravity.START,
    )
}

/**
 * Has only a duration and an interpolator, no edge; each call makes a new object, which HomeScreen
 * and HowToPlayScreen use for all four transition defaults.
 */
fun fadeTransition(): Transition {
    return TimedTransition(
        duration = 350L,
        interpolator = LinearInterpolator(),
    )
}
