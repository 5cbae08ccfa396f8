/*
 * Data class pairing the online and inGame string lists, which makes instances compare by value.
 */
package com.evnetia.oynakazan.domain.model.contest

data class ContestPresenceModel(
    val online: List<String>,
    val inGame: List<String>
)
