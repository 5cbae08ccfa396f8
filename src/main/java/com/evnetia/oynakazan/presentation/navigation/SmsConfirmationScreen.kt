package com.evnetia.oynakazan.presentation.navigation

/**
 * Forward navigation uses the Back slide variants and going back uses the plain ones, matching
 * SmsLoginScreen.
 */
data class SmsConfirmationScreen(
    override val tag: String = "sms_confirmation_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.endSlideTransitionBack(),
    override val exitTransition: Transition = Navigation.startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = Navigation.startSlideTransition(),
    override val exitTransitionGoBack: Transition = Navigation.endSlideTransition()
) : Screen
