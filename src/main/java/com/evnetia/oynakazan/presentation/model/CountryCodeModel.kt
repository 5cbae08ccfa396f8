/*
 * Holds one country's name, dial code and code as plain strings.
 */
package com.evnetia.oynakazan.presentation.model

data class CountryCodeModel(
    val name: String,
    val dial_code: String,
    val code: String
)
