/*
 * Wraps the fetched question list as is, possibly empty, in a success state for fetchQuestions; no
 * items are filtered here.
 */
package com.evnetia.oynakazan.data.repository

import com.evnetia.oynakazan.domain.model.ContestQuestionItem
import com.evnetia.oynakazan.domain.model.ResponseState
import io.reactivex.functions.Function

internal object QuestionListMapper : Function<List<ContestQuestionItem>, ResponseState.Success<List<ContestQuestionItem>>> {
    override fun apply(it: List<ContestQuestionItem>): ResponseState.Success<List<ContestQuestionItem>> =
        ResponseState.Success(it)
}
