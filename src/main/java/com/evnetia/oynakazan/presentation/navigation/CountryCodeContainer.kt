/*
 * Container spec for R.id.country_code_container with ordinal 1 and the SHOW_HIDE_BRING_TO_FRONT
 * strategy by default; callers must give defaultScreen and screens.
 */
package com.evnetia.oynakazan.presentation.navigation

import com.oynakazanapp.android.R

data class CountryCodeContainer (
    val ordinal: Int = 1,
    override val tag: String = "country_code_container",
    override val containerId: Int = R.id.country_code_container,
    override val inContainerStackStrategy: ContainerStackStrategy = ContainerStackStrategy.SHOW_HIDE_BRING_TO_FRONT,
    override val defaultScreen: Screen,
    override val screens: List<Screen>
): ContainerSpec
