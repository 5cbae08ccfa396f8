package com.evnetia.oynakazan.presentation.navigation

/**
 * Shares the stacked, fade-only defaults; only its tag and type set it apart from similar screens.
 */
data class ShopScreen(
    override val tag: String = "shop_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeTransition(),
    override val exitTransition: Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Transition = Navigation.fadeTransition()
) : Screen
