/*
 * Describes the home screen: tag "home_screen", kept in the stack by default, and a 350 ms linear
 * fade for entering and leaving, both going forward and going back. Each default calls
 * fadeTransition on its own, so every instance gets fresh transition objects.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

data class HomeScreen(
    override val tag:              String = "home_screen",
    override val storeInStack:     Boolean = true,

    override val enterTransition:        Transition = fadeTransition(),
    override val exitTransition:         Transition = fadeTransition(),

    override val enterTransitionGoBack:  Transition = fadeTransition(),
    override val exitTransitionGoBack:   Transition = fadeTransition(),
) : Screen
