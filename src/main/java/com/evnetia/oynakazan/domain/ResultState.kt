/*
 * The fixed set of states an operation reports; each is a singleton, so states compare by
 * identity.
 */
package com.evnetia.oynakazan.domain

sealed class ResultState {

    object Loading : ResultState()

    object Idle : ResultState()

    object Empty : ResultState()

    object Failed : ResultState()

    object Cancelled : ResultState()

    object Completed : ResultState()

}
