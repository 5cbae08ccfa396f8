package com.evnetia.oynakazan.presentation.navigation

/**
 * Crossfades in all four directions, so going back looks the same as going forward.
 */
data class EarningsScreen(
    override val tag: String = "earnings_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeCrossfade(),
    override val exitTransition: Transition = Navigation.fadeCrossfade(),
    override val enterTransitionGoBack: Transition = Navigation.fadeCrossfade(),
    override val exitTransitionGoBack: Transition = Navigation.fadeCrossfade()
) : Screen
