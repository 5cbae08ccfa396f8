/*
 * Screen tagged country_code_screen, kept in the stack unless told otherwise, and fading with
 * fadeTransition() on every forward and back transition by default.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

data class CountryCodeScreen (
    override val tag: String = "country_code_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
): Screen
