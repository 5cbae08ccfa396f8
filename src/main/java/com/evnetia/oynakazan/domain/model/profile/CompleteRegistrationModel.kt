/*
 * Holds a user name and an optional referring user for completing registration.
 */
package com.evnetia.oynakazan.domain.model.profile

class CompleteRegistrationModel (
    val userName: String,
    val referalUser: String?
)
