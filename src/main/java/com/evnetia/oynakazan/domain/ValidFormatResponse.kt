/*
 * The result of checking a value against an ArgumentFormat; isNotValid is derived from isValid
 * only when the caller leaves it out.
 */
package com.evnetia.oynakazan.domain

data class ValidFormatResponse(
        val isValid: Boolean,
        val validFormat: ArgumentFormat,
        var errorStringResource: Pair<Int, Array<String>> = Pair(-1, emptyArray()),
        val isNotValid: Boolean = !isValid
)
