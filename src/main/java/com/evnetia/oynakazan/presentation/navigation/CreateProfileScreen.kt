/*
 * Defines the create-profile screen as a Screen value whose defaults set its tag, keep it in the
 * stack and pick slide transitions.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * Forward navigation uses the Back-named slides and going back uses the plain ones, so both
 * directions are mirrored.
 */
data class CreateProfileScreen(
    override val tag: String = "create_profile_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = endSlideTransitionBack(),
    override val exitTransition: Transition = startSlideTransitionBack(),
    override val enterTransitionGoBack: Transition = startSlideTransition(),
    override val exitTransitionGoBack: Transition = endSlideTransition()
) : Screen
