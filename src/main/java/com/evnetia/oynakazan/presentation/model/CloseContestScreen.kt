/*
 * Singleton with no state, so every reference is the same object.
 */
package com.evnetia.oynakazan.presentation.model

object CloseContestScreen
