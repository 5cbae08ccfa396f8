/*
 * Stats-channel event names, whose single object uses the wire string "active".
 */
package com.evnetia.oynakazan.domain.model.contest

sealed class StatsChEventName(val name: String) {
    object GameStats : StatsChEventName("active")
}
