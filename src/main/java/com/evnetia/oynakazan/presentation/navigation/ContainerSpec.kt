package com.evnetia.oynakazan.presentation.navigation

interface ContainerSpec {
    val tag: String
    val containerId: Int
    val inContainerStackStrategy: ContainerStackStrategy

    /**
     * Despite the names, these hold Screen objects, not tag strings.
     */
    val defaultInContainerTag: Screen
    val inContainerTags: List<Screen>
}
