/*
 * Landing destination as a Screen value with a default tag and slide transitions that differ for
 * forward moves and for going back.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * storeInStack has no default here, so each caller must choose it.
 */
data class LandingScreen(
    override val tag: String = "landing_screen",
    override val storeInStack: Boolean,
    override val enterTransition: Transition = endSlideTransitionBack(),
    override val exitTransition: Transition = startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = startSlideTransition(),
    override val exitTransitionGoBack: Transition = endSlideTransition()
) : Screen
