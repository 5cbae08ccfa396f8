package com.evnetia.oynakazan.presentation.navigation

/**
 * Slides rather than fades and is stacked by default, the same as SmsConfirmationScreen.
 */
data class SmsLoginScreen(
    override val tag: String = "sms_login_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.endSlideTransitionBack(),
    override val exitTransition: Transition = Navigation.startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = Navigation.startSlideTransition(),
    override val exitTransitionGoBack: Transition = Navigation.endSlideTransition()
) : Screen
