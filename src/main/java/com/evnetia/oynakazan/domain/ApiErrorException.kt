/*
 * Carries a parsed API error model together with an error resource that defaults to Unit and an
 * optional cause.
 */
package com.evnetia.oynakazan.domain

import com.evnetia.oynakazan.domain.model.ApiErrorModel

class ApiErrorException(
    override var errorStringResource: Any = Unit,
    val apiErrorModel: ApiErrorModel,
    cause: Throwable? = null
) : ErrorResourceException(errorStringResource, cause)
