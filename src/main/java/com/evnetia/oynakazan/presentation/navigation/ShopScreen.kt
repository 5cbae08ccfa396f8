/*
 * Shop destination as a Screen value stored in the stack by default, using fadeTransition for
 * forward and go-back transitions alike.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * The default tag is the same for every instance unless a caller passes another.
 */
data class ShopScreen(
    override val tag: String = "shop_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
