/*
 * Stored profile row whose id defaults to PROFILE_PRIMARY_KEY, so profiles share one key.
 */
package com.evnetia.oynakazan.data.entity

data class ProfileEntity(
    val id: String = PROFILE_PRIMARY_KEY,
    val username: String = "",
    val avatar: String = "",
    val profileId: String
)
