/*
 * Per-stage values: award amount, currency, stage number, user count and a wildcard-blocking flag.
 */
package com.evnetia.oynakazan.domain.model

class ContestStageItem(
    val award: Long,
    val currency: String,
    val stage: Int,
    val userCount: Long,
    val blockWildcards: Boolean
)
