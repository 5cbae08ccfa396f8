/*
 * ParamTransfer destination as a Screen value that defaults to being stored in the stack and fades
 * on enter, exit and both go-back transitions.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * Every field has a default, so ParamTransferScreen() alone is a complete value.
 */
data class ParamTransferScreen(
    override val tag: String = "param_transfer_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
