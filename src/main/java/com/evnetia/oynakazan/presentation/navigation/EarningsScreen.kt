/*
 * Defines the earnings screen as a Screen value whose defaults set its tag, keep it in the stack
 * and fade every transition.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * All four transitions fade, so entering and returning look alike; copy() can override any default
 * for one use.
 */
data class EarningsScreen(
    override val tag: String = "earnings_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
