/*
 * Plain holder of a contest's settings and timing values, with no logic or validation.
 */
package com.evnetia.oynakazan.domain.model

class ContestMetaData(
    val defaultDurationInSeconds: Long,
    val ready: Boolean,
    val contestId: String,
    val currency: String,
    val time: Long,
    val totalPrize: String,
    val totalQuestion: Int,
    val canJoinAfter: Long
)
