package com.evnetia.oynakazan.presentation.navigation

/**
 * As a data class, instances with equal tag, stack flag and transitions compare equal.
 */
data class ParamTransferScreen(
    override val tag: String = "param_transfer_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeTransition(),
    override val exitTransition: Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Transition = Navigation.fadeTransition()
) : Screen
