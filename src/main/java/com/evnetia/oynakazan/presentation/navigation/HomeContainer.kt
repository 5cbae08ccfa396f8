/*
 * Describes the container that holds the home area's screens. Its tag, its view id
 * R.id.home_container and ADD_REMOVE_BRING_TO_FRONT are defaults, while the default screen and the
 * screen list must be passed in. ordinal is the only field not taken from ContainerSpec.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.oynakazanapp.android.R

data class HomeContainer(
    val ordinal:                            Int = 2,
    override val tag:                       String = "home_container",
    override val containerId:               Int = R.id.home_container,
    override val inContainerStackStrategy:  ContainerStackStrategy = ContainerStackStrategy.ADD_REMOVE_BRING_TO_FRONT,
    override val defaultScreen:             Screen,
    override val screens:                   List<Screen>,
) : ContainerSpec
