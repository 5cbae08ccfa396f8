/*
 * Siralama destination as a Screen value whose defaults match ShopScreen apart from the tag, so
 * all four transitions are fadeTransition.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * storeInStack defaults to true and can be overridden per instance.
 */
data class SiralamaScreen(
    override val tag: String = "siralama_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
