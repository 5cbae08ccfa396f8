package com.evnetia.oynakazan.presentation.navigation

/**
 * By default this is kept in the back stack and fades both ways, including going back.
 */
data class AboutScreen(
    override val tag: String = "about_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Navigator.Transition = Navigation.fadeTransition(),
    override val exitTransition: Navigator.Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Navigator.Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Navigator.Transition = Navigation.fadeTransition()
): Screen
