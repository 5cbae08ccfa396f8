/*
 * SMS confirmation destination as a Screen value stored in the stack by default, with the same
 * slide transitions as SmsLoginScreen.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * Forward moves use the Back-suffixed slide functions, while go-back moves use the plain ones.
 */
data class SmsConfirmationScreen(
    override val tag: String = "sms_confirmation_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = endSlideTransitionBack(),
    override val exitTransition: Transition = startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = startSlideTransition(),
    override val exitTransitionGoBack: Transition = endSlideTransition()
) : Screen
