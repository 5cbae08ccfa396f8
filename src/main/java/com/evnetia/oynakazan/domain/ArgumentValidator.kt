/*
 * Checks a value against one or more format rules and reports which rules it passed and which it
 * failed. validate picks a branch by the format's subtype and then by the input's runtime type:
 * strings are measured by length, collections by size and numbers by value. Any input type that a
 * branch does not handle fails. validateAll runs validate for each format and merges every result,
 * so callers see all failures at once.
 */
package com.evnetia.oynakazan.domain

class ArgumentValidator {
	fun validate(
		input: Any,
		validFormat: ArgumentFormat,
		inputTag: String = "",
		customValidator: ((Any, ArgumentFormat) -> Boolean)? = null
	): ArgumentValidationResponse {

		val response = when (validFormat) {
			is ArgumentFormat.AnyArgumentFormat -> {
				// The Any format only requires content, meaning a non-blank string or a non-empty
				// collection; numbers and other types fail, so both 0 and 5 fail.
				when (input) {
					is String -> {
						ValidFormatResponse(input.isNotBlank(), validFormat)
					}
					is Collection<*> -> {
						ValidFormatResponse(input.isNotEmpty(), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinIntTargetArgumentFormat -> {
				when (input) {
					is String -> {
						// Min bounds are inclusive: with minLength 3, "abc" passes and "ab" fails.
						// An Int is compared by its value, not by its number of digits.
						ValidFormatResponse(input.length >= validFormat.minLength, validFormat)
					}
					is Collection<*> -> {
						ValidFormatResponse(input.size >= validFormat.minLength, validFormat)
					}
					is Int -> {
						ValidFormatResponse((input >= validFormat.minLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinFloatTargetArgumentFormat -> {
				// The Float, Double and Long branches match only that exact boxed type, so an Int
				// 5 checked against a Float or Long format fails instead of being widened.
				when (input) {
					is Float -> {
						ValidFormatResponse((input >= validFormat.minLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinDoubleTargetArgumentFormat -> {
				when (input) {
					is Double -> {
						ValidFormatResponse((input >= validFormat.minLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinLongTargetArgumentFormat -> {
				when (input) {
					is Long -> {
						ValidFormatResponse((input >= validFormat.minLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MaxIntTargetArgumentFormat -> {
				// Max bounds are also inclusive; with maxLength 3, a four-element list fails.
				when (input) {
					is String -> {
						ValidFormatResponse(input.length <= validFormat.maxLength, validFormat)
					}
					is Collection<*> -> {
						ValidFormatResponse(input.size <= validFormat.maxLength, validFormat)
					}
					is Int -> {
						ValidFormatResponse((input <= validFormat.maxLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MaxFloatTargetArgumentFormat -> {
				when (input) {
					is Float -> {
						ValidFormatResponse((input <= validFormat.maxLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MaxDoubleTargetArgumentFormat -> {
				when (input) {
					is Double -> {
						ValidFormatResponse((input <= validFormat.maxLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MaxLongTargetArgumentFormat -> {
				when (input) {
					is Long -> {
						ValidFormatResponse((input <= validFormat.maxLength), validFormat)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinMaxIntTargetArgumentFormat -> {
				// Both ends are inclusive: with minLength 2 and maxLength 4, lengths 2 to 4 pass.
				// If min is greater than max, nothing passes.
				when (input) {
					is String -> {
						ValidFormatResponse(
							(validFormat.minLength <= input.length && input.length <= validFormat.maxLength),
							validFormat
						)
					}
					is Collection<*> -> {
						ValidFormatResponse(
							(validFormat.minLength <= input.size && input.size <= validFormat.maxLength),
							validFormat
						)
					}
					is Int -> {
						ValidFormatResponse(
							(validFormat.minLength <= input && input <= validFormat.maxLength),
							validFormat
						)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinMaxFloatTargetArgumentFormat -> {
				when (input) {
					is Float -> {
						ValidFormatResponse(
							(validFormat.minLength <= input && input <= validFormat.maxLength),
							validFormat
						)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinMaxDoubleTargetArgumentFormat -> {
				when (input) {
					is Double -> {
						ValidFormatResponse(
							(validFormat.minLength <= input && input <= validFormat.maxLength),
							validFormat
						)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.MinMaxLongTargetArgumentFormat -> {
				when (input) {
					is Long -> {
						ValidFormatResponse(
							(validFormat.minLength <= input && input <= validFormat.maxLength),
							validFormat
						)
					}
					else -> {
						ValidFormatResponse(false, validFormat)
					}
				}
			}
			is ArgumentFormat.RestrictedChoiceArgumentFormat -> {
				// Membership is decided by choices.contains on the raw input, with no conversion
				// of its type.
				ValidFormatResponse(validFormat.choices.contains(input), validFormat)
			}
			is ArgumentFormat.DataArgumentFormat -> {
				// The regex is compiled on every call and only needs to match somewhere in
				// input.toString(): the pattern [0-9] accepts "a1b" unless it is anchored with ^
				// and $.
				val regex = validFormat.regex
				ValidFormatResponse(Regex(regex).containsMatchIn(input.toString()), validFormat)
			}
			else -> {
				// A format with no built-in branch fails unless a custom validator is given, and
				// that validator's boolean becomes the result.
				if (customValidator == null) {
					ValidFormatResponse(false, validFormat)
				} else {
					ValidFormatResponse(customValidator.invoke(input, validFormat), validFormat)
				}
			}
		}

		// Exactly one of the two lists holds the single response, which lets validateAll merge
		// them with addAll.
		val validResponses = if (response.isValid) mutableListOf(response) else mutableListOf()
		val invalidResponses = if (!response.isValid) mutableListOf(response) else mutableListOf()

		return ArgumentValidationResponse(input, inputTag, validResponses, invalidResponses)
	}

	fun validateAll(
		input: Any,
		validFormats: List<ArgumentFormat>,
		inputTag: String = "",
		customValidator: ((Any, ArgumentFormat) -> Boolean)? = null
	): ArgumentValidationResponse {
		// An empty format list throws a plain Throwable instead of returning a response with
		// nothing checked.
		if (validFormats.isEmpty()) throw Throwable("Empty ValidArgumentFormat list")
		val validResponses = mutableListOf<ValidFormatResponse>()
		val invalidResponses = mutableListOf<ValidFormatResponse>()
		// The response wraps the mutable lists before the loop fills them, so it is returned
		// holding every result without being rebuilt.
		val validationResponse =
			ArgumentValidationResponse(input, inputTag, validResponses, invalidResponses)
		// Each list keeps its results in the order of validFormats.
		for (validFormat in validFormats) {
			val formatResponse = validate(input, validFormat, inputTag, customValidator)
			validResponses.addAll(formatResponse.validResponses)
			invalidResponses.addAll(formatResponse.invalidResponses)
		}
		return validationResponse
	}
}
