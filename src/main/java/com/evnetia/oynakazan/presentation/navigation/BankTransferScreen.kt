/*
 * Screen tagged bank_transfer_screen that is stored in the stack by default, with fadeTransition()
 * for entering and exiting, both forward and on going back.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

data class BankTransferScreen(
    override val tag: String = "bank_transfer_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
): Screen
