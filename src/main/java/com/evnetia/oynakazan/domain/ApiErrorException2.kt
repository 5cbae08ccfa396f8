package com.evnetia.oynakazan.domain

import com.evnetia.oynakazan.domain.model.ApiErrorModel

/**
 * apiErrorModel has no default, so callers must pass it, even as null.
 */
class ApiErrorException2(override var errorStringResource: Any = Unit, val apiErrorModel: ApiErrorModel?, cause: Throwable? = null) : ErrorResourceException(errorStringResource, cause)
