package com.evnetia.oynakazan.presentation.navigation

/**
 * By default this is kept in the back stack and uses fade transitions forward and back.
 */
data class CountryCodeScreen (
    override val tag: String = "country_code_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Navigator.Transition = Navigation.fadeTransition(),
    override val exitTransition: Navigator.Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Navigator.Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Navigator.Transition = Navigation.fadeTransition()
): Screen
