/*
 * Holds a username, an avatar string and whether the profile is the user's own.
 */
package com.evnetia.oynakazan.presentation.model

class PresentProfileModel(val username: String, val avatar: String, val isMe: Boolean)
