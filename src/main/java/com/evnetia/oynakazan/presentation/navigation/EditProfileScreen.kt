/*
 * Defines the profile-editing screen as a Screen value whose defaults set its tag, keep it in the
 * stack and fade every transition.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * The tag reads profile_edit_screen, not the class name's word order; every transition is a fade.
 */
data class EditProfileScreen(
    override val tag: String = "profile_edit_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
