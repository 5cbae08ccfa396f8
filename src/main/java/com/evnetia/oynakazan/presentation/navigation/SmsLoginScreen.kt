/*
 * SMS login destination as a Screen value, stored in the stack by default, whose forward
 * transitions are the Back-suffixed slides.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * Going back switches to startSlideTransition for entering and endSlideTransition for exiting.
 */
data class SmsLoginScreen(
    override val tag: String = "sms_login_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = endSlideTransitionBack(),
    override val exitTransition: Transition = startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = startSlideTransition(),
    override val exitTransitionGoBack: Transition = endSlideTransition()
) : Screen
