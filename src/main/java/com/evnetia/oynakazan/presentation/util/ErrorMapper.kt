/*
 * Gives any Throwable a translateError extension that writes a message resource id onto known
 * domain exceptions and returns the same instance. Four exception types each get one fixed message
 * resource. An InvalidArgumentException instead has every invalid response in its per-argument map
 * annotated with a resource id plus format arguments. That pair is chosen by the kind of
 * ArgumentFormat that failed and by the runtime type of the submitted input, falling back to
 * ae_format_type_fail when they disagree. Classes gain this by implementing the interface, and the
 * private map walk is reachable only through translateError.
 */
package com.evnetia.oynakazan.presentation.util

import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ArgumentFormat
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.domain.MessageErrorException
import com.evnetia.oynakazan.domain.ResourceErrorException
import com.evnetia.oynakazan.domain.StringErrorException

interface ErrorMapper {

    /**
     * The type checks run top to bottom and stop at the first match, so a class matching more than
     * one of them gets the resource of the first. Other throwables come back unchanged. The result
     * is always the receiver, mutated in place, so callers can keep using either reference.
     */
    fun Throwable.translateError(): Throwable {
        if (this is MessageErrorException) {
            this.errorStringResource = com.oynakazanapp.android.R.string.token_refresh_required_exception
        } else if (this is StringErrorException) {
            this.errorStringResource = com.oynakazanapp.android.R.string.login_required_exception
        } else if (this is ResourceErrorException) {
            this.errorStringResource = com.oynakazanapp.android.R.string.internet_required_exception
        } else if (this is ApiErrorException) {
            this.errorStringResource = com.oynakazanapp.android.R.string.api_error_exception
        } else if (this is InvalidArgumentException) {
            // The helper's return value is dropped because it mutates responses held inside this
            // same exception.
            attachFieldMessages(this)
        }

        return this
    }

    /**
     * Walks every argument key and, for each of its invalid responses, stores a Pair of a message
     * resource id and that message's format arguments. The first format argument is always the
     * argument key; bounds or the choice list follow as strings where the branch adds them.
     * Earlier values are overwritten, so a second run gives the same result. An empty map or an
     * empty invalidResponses list changes nothing.
     */
    private fun attachFieldMessages(invalidArgumentException: InvalidArgumentException): InvalidArgumentException {
        for (availableArgumentKeyEntry in invalidArgumentException.argumentValidationResponseMap) {
            val availableArgumentKey: String = availableArgumentKeyEntry.key
            val argumentValidationResponse = availableArgumentKeyEntry.value

            // An argument can carry several invalid responses, and each one gets its own message.
            for (invalidResponse in argumentValidationResponse.invalidResponses) {
                val validFormat = invalidResponse.validFormat
                // Every branch of the chain below must assign this; Kotlin's definite-assignment
                // check rejects a new branch that forgets to.
                var errorRes: Pair<Int, Array<String>>

                // A String or Collection input gets nonempty_ae with only the key; any other input
                // type, null included, gets ae_format_type_fail.
                if (validFormat is ArgumentFormat.AnyArgumentFormat) {
                    val input = argumentValidationResponse.input

                    errorRes = if (input is String) {
                        Pair(com.oynakazanapp.android.R.string.nonempty_ae, arrayOf(availableArgumentKey))
                    } else if (input is Collection<*>) {
                        Pair(com.oynakazanapp.android.R.string.nonempty_ae, arrayOf(availableArgumentKey))
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinIntTargetArgumentFormat) {
                    // A String uses min_target_string_ae, a Collection min_target_collection_ae
                    // and an Int min_target_ae, each with the key and minLength. Example: key
                    // "username", minLength 3 and a String input give (min_target_string_ae,
                    // ["username", "3"]).
                    val input = argumentValidationResponse.input

                    // The branch is picked by the input's runtime type.
                    errorRes = if (input is String) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_target_string_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString()
                            )
                        )
                    } else if (input is Collection<*>) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_target_collection_ae,
                            arrayOf(availableArgumentKey, validFormat.minLength.toString())
                        )
                    } else if (input is Int) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinFloatTargetArgumentFormat) {
                    // The input must match the format's numeric type exactly, so an Int input under
                    // a Float format gets ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    // The bound is rendered with Float.toString, so a minLength of 1.5f shows as
                    // "1.5" and a whole value of 2f shows as "2.0".
                    errorRes = if (input is Float) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinDoubleTargetArgumentFormat) {
                    // Same exact-type rule as the Float branch: only a Double input gets
                    // min_target_ae; a Float or Int input gets ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Double) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinLongTargetArgumentFormat) {
                    // Only a Long input qualifies; an Int input, e.g. 5 rather than 5L, gets
                    // ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Long) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MaxIntTargetArgumentFormat) {
                    // Mirrors the Int minimum branch with maxLength and the max_target_* strings;
                    // a Collection input with maxLength 10 gives (max_target_collection_ae, [key,
                    // "10"]).
                    val input = argumentValidationResponse.input

                    errorRes = if (input is String) {
                        Pair(
                            com.oynakazanapp.android.R.string.max_target_string_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.maxLength.toString()
                            )
                        )
                    } else if (input is Collection<*>) {
                        Pair(
                            com.oynakazanapp.android.R.string.max_target_collection_ae,
                            arrayOf(availableArgumentKey, validFormat.maxLength.toString())
                        )
                    } else if (input is Int) {
                        Pair(
                            com.oynakazanapp.android.R.string.max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MaxFloatTargetArgumentFormat) {
                    // Only a Float input gets max_target_ae with maxLength; every other type, null
                    // included, gets ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Float) {
                        Pair(
                            com.oynakazanapp.android.R.string.max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MaxDoubleTargetArgumentFormat) {
                    // Only a Double input gets max_target_ae; a Float or Int input gets
                    // ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Double) {
                        Pair(
                            com.oynakazanapp.android.R.string.max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MaxLongTargetArgumentFormat) {
                    // Only a Long input gets max_target_ae; an Int input gets ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Long) {
                        Pair(
                            com.oynakazanapp.android.R.string.max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinMaxIntTargetArgumentFormat) {
                    // Both bounds are passed, minimum before maximum; a String input with bounds 8
                    // and 64 gives (min_max_target_string_ae, [key, "8", "64"]). Int and
                    // Collection inputs take the other two min_max_target strings with the same
                    // three arguments.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is String) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_max_target_string_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString(),
                                validFormat.maxLength.toString()
                            )
                        )
                    } else if (input is Collection<*>) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_max_target_collection_ae,
                            arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString(),
                                validFormat.maxLength.toString()
                            )
                        )
                    } else if (input is Int) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString(),
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinMaxFloatTargetArgumentFormat) {
                    // Only a Float input gets min_max_target_ae with both bounds; any other type
                    // gets ae_format_type_fail with the key alone.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Float) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString(),
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinMaxDoubleTargetArgumentFormat) {
                    // Only a Double input gets min_max_target_ae with both bounds; a Float or Int
                    // input gets ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Double) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString(),
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.MinMaxLongTargetArgumentFormat) {
                    // Only a Long input gets min_max_target_ae with both bounds; an Int input gets
                    // ae_format_type_fail.
                    val input = argumentValidationResponse.input

                    errorRes = if (input is Long) {
                        Pair(
                            com.oynakazanapp.android.R.string.min_max_target_ae, arrayOf(
                                availableArgumentKey,
                                validFormat.minLength.toString(),
                                validFormat.maxLength.toString()
                            )
                        )
                    } else {
                        Pair(
                            com.oynakazanapp.android.R.string.ae_format_type_fail,
                            arrayOf(availableArgumentKey)
                        )
                    }
                } else if (validFormat is ArgumentFormat.RestrictedChoiceArgumentFormat) {
                    // The input's type is not checked here: every input gets restricted_choice_ae
                    // with the key and the allowed values.
                    val choices = validFormat.choices

                    // Comma-separated list of the allowed choices
                    var allowedChoices = ""
                    // The separator follows every element but the last, so choices [A, B, C] give
                    // "A, B, C", one choice gives "A" and an empty list gives an empty string;
                    // each value is rendered with toString.
                    for ((i, allowedChoice) in choices.withIndex()) {
                        allowedChoices += allowedChoice.toString()

                        if (i < choices.size - 1) {
                            allowedChoices += ", "
                        }
                    }

                    errorRes = Pair(
                        com.oynakazanapp.android.R.string.restricted_choice_ae, arrayOf(
                            availableArgumentKey,
                            allowedChoices
                        )
                    )
                } else {
                    // DataArgumentFormat gets format_ae; any format type not matched above gets
                    // custom_ae, with only the key as argument.
                    errorRes = if (validFormat is ArgumentFormat.DataArgumentFormat) {
                        Pair(com.oynakazanapp.android.R.string.format_ae, arrayOf(availableArgumentKey))
                    } else {
                        Pair(com.oynakazanapp.android.R.string.custom_ae, arrayOf(availableArgumentKey))
                    }
                }

                // The pair replaces any earlier value on the response; turning it into text
                // happens outside this method.
                invalidResponse.errorStringResource = errorRes
            }
        }

        // The same instance that was passed in, now annotated.
        return invalidArgumentException
    }
}
