package com.evnetia.oynakazan.presentation.navigation

/**
 * The tag identifies the screen. By default it is stored in the stack and all four transitions
 * fade.
 */
data class BankTransferScreen(
    override val tag: String = "bank_transfer_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Navigator.Transition = Navigation.fadeTransition(),
    override val exitTransition: Navigator.Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Navigator.Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Navigator.Transition = Navigation.fadeTransition()
): Screen
