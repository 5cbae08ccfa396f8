/*
 * Notification settings destination as a Screen value, kept in the stack by default, with
 * fadeTransition for every transition.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

/**
 * As a data class, equality covers all six fields, so overriding any transition gives an unequal
 * value.
 */
data class NotificationSettingsScreen(
    override val tag: String = "notification_settings_screen",
    override val storeInStack: Boolean = true,
    override val enterTransition: Transition = fadeTransition(),
    override val exitTransition: Transition = fadeTransition(),
    override val enterTransitionGoBack: Transition = fadeTransition(),
    override val exitTransitionGoBack: Transition = fadeTransition()
) : Screen
