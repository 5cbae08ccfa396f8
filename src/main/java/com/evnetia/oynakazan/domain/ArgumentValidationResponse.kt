/*
 * Groups the checked formats for one tagged input into a passed list and a failed list.
 */
package com.evnetia.oynakazan.domain

data class ArgumentValidationResponse(
	val input: Any,
	val inputTag: String,
	val validResponses: List<ValidFormatResponse>,
	val invalidResponses: List<ValidFormatResponse>
)
