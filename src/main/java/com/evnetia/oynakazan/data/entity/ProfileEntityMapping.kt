/*
 * Converts a stored profile to the domain model and defines the profile's default key.
 */
package com.evnetia.oynakazan.data.entity

import com.evnetia.oynakazan.domain.model.profile.ProfileModel

fun ProfileEntity.mapToModel() = ProfileModel(
    this.username,
    this.avatar,
    this.profileId
)

const val PROFILE_PRIMARY_KEY = "1"
