package com.evnetia.oynakazan.presentation.navigation

import com.oynakazanapp.android.R

/**
 * Callers must pass defaultScreen and screens; every other field has a default.
 */
data class SplashContainer(
    val ordinal: Int = 1,
    override val tag: String = "splash_container",
    override val containerId: Int = R.id.splash_container,
    override val inContainerStackStrategy: ContainerStackStrategy = ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT,
    override val defaultScreen: Screen,
    override val screens: List<Screen>,
) : ContainerSpec
