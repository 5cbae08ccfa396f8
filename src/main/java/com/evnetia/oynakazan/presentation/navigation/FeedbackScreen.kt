package com.evnetia.oynakazan.presentation.navigation

/**
 * All fields have defaults. As a data class, instances with equal fields compare equal.
 */
data class FeedbackScreen(
    override val tag: String = "feedback_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeCrossfade(),
    override val exitTransition: Transition = Navigation.fadeCrossfade(),
    override val enterTransitionGoBack: Transition = Navigation.fadeCrossfade(),
    override val exitTransitionGoBack: Transition = Navigation.fadeCrossfade()
) : Screen
