package com.evnetia.oynakazan.presentation.navigation

/**
 * Every field has a default, so CreateProfileScreen() is enough. Unlike the crossfade screens
 * here, it uses the Navigation default transitions.
 */
data class CreateProfileScreen(
    override val tag: String = "create_profile_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.defaultEnterTransition(),
    override val exitTransition: Transition = Navigation.defaultExitTransition(),
    override val enterTransitionGoBack: Transition = Navigation.defaultEnterTransitionGoBack(),
    override val exitTransitionGoBack: Transition = Navigation.defaultExitTransitionGoBack()
) : Screen
