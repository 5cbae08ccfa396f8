package com.evnetia.oynakazan.presentation.navigation

/**
 * storeInStack has no default, so every caller must decide whether this screen stays stacked.
 */
data class LandingScreen(
    override val tag: String = "landing_screen",
    override val storeInStack: Boolean,
    override val enterTransition: Transition = Navigation.endSlideTransitionBack(),
    override val exitTransition: Transition = Navigation.startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = Navigation.startSlideTransition(),
    override val exitTransitionGoBack: Transition = Navigation.endSlideTransition()
) : Screen
