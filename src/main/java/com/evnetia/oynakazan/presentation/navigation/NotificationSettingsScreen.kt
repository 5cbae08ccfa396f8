package com.evnetia.oynakazan.presentation.navigation

/**
 * All four transitions fade, and the screen is stacked unless the caller passes false.
 */
data class NotificationSettingsScreen(
    override val tag: String = "notification_settings_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = Navigation.fadeTransition(),
    override val exitTransition: Transition = Navigation.fadeTransition(),
    override val enterTransitionGoBack: Transition = Navigation.fadeTransition(),
    override val exitTransitionGoBack: Transition = Navigation.fadeTransition()
) : Screen
