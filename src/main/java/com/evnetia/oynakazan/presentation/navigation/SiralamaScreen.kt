package com.evnetia.oynakazan.presentation.navigation

/**
 * Fades in both directions, so going back looks the same as moving forward.
 */
data class SiralamaScreen(
    override val tag: String = "siralama_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeTransition(),
    override val exitTransition: Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Transition = Navigation.fadeTransition()
) : Screen
