package com.evnetia.oynakazan.presentation.navigation

import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager.ContainerTransition as Transition

// Screens:
// --> Lowest level of our navigation system
// --> Held by a container
interface Screen {
    /**
     * The tag is the key used to save and restore stacks in Navigation.kt, so it must be unique
     * among screens.
     */
    val tag: String
    val storeInStack: Boolean

    val enterTransition: Transition
    val exitTransition: Transition

    val enterTransitionGoBack: Transition
    val exitTransitionGoBack: Transition
}
