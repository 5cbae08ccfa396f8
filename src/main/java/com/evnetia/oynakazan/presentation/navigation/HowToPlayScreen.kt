/*
 * Describes the how-to-play screen with tag "how_to_play_screen". Like HomeScreen, it is stored in
 * the stack by default and uses a separate 350 ms linear fade from fadeTransition for each of its
 * four enter and exit transitions.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

data class HowToPlayScreen(
    override val tag:              String = "how_to_play_screen",
    override val storeInStack:     Boolean = true,

    override val enterTransition:        Transition = fadeTransition(),
    override val exitTransition:         Transition = fadeTransition(),

    override val enterTransitionGoBack:  Transition = fadeTransition(),
    override val exitTransitionGoBack:   Transition = fadeTransition(),
) : Screen
