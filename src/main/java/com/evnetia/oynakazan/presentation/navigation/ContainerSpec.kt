/*
 * Describes one container's tag, view id, stack strategy, default screen and screens.
 */
package com.evnetia.oynakazan.presentation.navigation

interface ContainerSpec {
    val tag: String
    val containerId: Int
    val inContainerStackStrategy: ContainerStackStrategy

    val defaultScreen: Screen
    val screens: List<Screen>
}
