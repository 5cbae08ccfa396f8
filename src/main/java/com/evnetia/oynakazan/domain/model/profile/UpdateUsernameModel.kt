/*
 * Carries a single user name string for a user name update.
 */
package com.evnetia.oynakazan.domain.model.profile

class UpdateUsernameModel (
    val userName: String
)
