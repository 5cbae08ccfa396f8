/*
 * Private-channel event names. The single object carries the wire string "choiceElimination".
 */
package com.evnetia.oynakazan.domain.model.contest

sealed class PrivateChEventName(val name: String) {
    object ShowEliminatedChoice : PrivateChEventName("choiceElimination")
}
