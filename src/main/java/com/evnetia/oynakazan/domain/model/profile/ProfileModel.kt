/*
 * Open holder of a user's name, avatar string and profile id, which subclasses may extend.
 */
package com.evnetia.oynakazan.domain.model.profile

open class ProfileModel (
    val userName: String,
    val avatar: String,
    val profileId: String
)
