/*
 * Pairs a string value with a key; nothing here decodes the value.
 */
package com.evnetia.oynakazan.domain.model

class ContestQuestionItem(
    val base64Value: String,
    val key: String
)
