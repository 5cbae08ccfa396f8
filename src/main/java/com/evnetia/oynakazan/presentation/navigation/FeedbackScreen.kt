/*
 * Defines the feedback screen as a Screen value whose defaults set its tag, keep it in the stack
 * and fade every transition.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * Every default can be replaced through the constructor or copy(), since all six properties are
 * constructor parameters.
 */
data class FeedbackScreen(
    override val tag: String = "feedback_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
