/*
 * Screen spec for the splash screen: callers must supply storeInStack, while the tag and all four
 * transitions have defaults, with separate enter and exit transitions for forward navigation and
 * for going back.
 */
package com.evnetia.oynakazan.presentation.navigation

data class SplashScreen(
    override val tag: String = "splash_screen",
    override val storeInStack: Boolean,
    override val enterTransition: FragmentContainerStackManager.ContainerTransition = endSlideTransitionBack(),
    override val exitTransition: FragmentContainerStackManager.ContainerTransition = startSlideTransitionBack(),
    override val enterTransitionGoBack: FragmentContainerStackManager.ContainerTransition = startSlideTransition(),
    override val exitTransitionGoBack: FragmentContainerStackManager.ContainerTransition = endSlideTransition()
) : Screen
