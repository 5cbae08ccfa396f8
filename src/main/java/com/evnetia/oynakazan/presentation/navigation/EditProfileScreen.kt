package com.evnetia.oynakazan.presentation.navigation

/**
 * The tag is "profile_edit_screen", which does not follow the class name's word order. Match it
 * exactly.
 */
data class EditProfileScreen(
    override val tag: String = "profile_edit_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeCrossfade(),
    override val exitTransition: Transition = Navigation.fadeCrossfade(),
    override val enterTransitionGoBack: Transition = Navigation.fadeCrossfade(),
    override val exitTransitionGoBack: Transition = Navigation.fadeCrossfade()
) : Screen
