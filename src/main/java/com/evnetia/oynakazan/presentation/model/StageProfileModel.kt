/*
 * Holds a username, avatar, amount, currency and stage, all as strings.
 */
package com.evnetia.oynakazan.presentation.model

class StageProfileModel(val username: String, val avatar: String, val amount: String, val currency: String, val stage: String)
