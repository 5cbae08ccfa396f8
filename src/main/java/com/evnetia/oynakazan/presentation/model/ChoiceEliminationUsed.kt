/*
 * Wraps a question key to mark a choice elimination as used.
 */
package com.evnetia.oynakazan.presentation.model

class ChoiceEliminationUsed(val questionKey: String)
