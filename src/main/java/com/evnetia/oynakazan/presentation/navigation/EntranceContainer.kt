package com.evnetia.oynakazan.presentation.navigation

import com.oynakazanapp.android.R

/**
 * Only defaultScreen and screens lack defaults and must be passed. Ordinal counts
 * in data-class equality.
 */
data class EntranceContainer(
    val ordinal: Int = 0,
    override val tag: String = "entrance_container",
    override val containerId: Int = R.id.entrance_container,
    override val inContainerStackStrategy: ContainerStackStrategy = ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT,

    override val defaultScreen: Screen,
    override val screens: List<Screen>
) : ContainerSpec
