/*
 * Top-level contest payload grouping metadata, connection info, question items and stages; nothing
 * checks that both contestIds match.
 */
package com.evnetia.oynakazan.domain.model

class ContestResponseModel(
    val contestId: String,
    val contestMetaData: ContestMetaData,
    val connectionInfo: ContestConnectionInfo,
    val qItems: List<ContestQuestionItem>,
    val stages: List<ContestStageItem>
)
