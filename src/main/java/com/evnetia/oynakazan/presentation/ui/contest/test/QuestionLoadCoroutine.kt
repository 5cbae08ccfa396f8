/*
 * Decrypts a question off the main thread, then fills the fragment's state and views for it. After
 * decryption it sets the answer index, decides from the session's saved answers whether the
 * question is locked, and computes a clamped remaining time. It then fills the timer fields and
 * the question text. An unanswered question restores any wildcards used on it, renders the choices
 * and sets wildcard availability by winner, not-playing or playing state. An answered question
 * renders the saved answer instead.
 */
package com.evnetia.oynakazan.presentation.ui.contest.test

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.domain.ResultState
import com.evnetia.oynakazan.domain.model.contest.ShowQuestionModel
import com.evnetia.oynakazan.domain.model.isNotPlaying
import com.evnetia.oynakazan.presentation.ui.contest.ContestViewModel
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.makeInvisible
import com.evnetia.oynakazan.presentation.ui.show
import com.oynakazanapp.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TestFragment.questionLoadCoroutine(
    viewModel: ContestViewModel,
    encryptedQuestion: String,
    showQuestion: ShowQuestionModel,
    fragment: TestFragment,
) {
    // This would load in the background as a thread
    val decryptedQuestion = withContext(Dispatchers.Default) {
        // withContext returns to the caller's dispatcher afterwards, so the view work below runs
        // where this coroutine was launched.
        viewModel.decryptQuestion(
            encryptedQuestion, showQuestion
        )

    }

    // A failed decryption stops here, before any fragment field or view is touched.
    if (decryptedQuestion == null) {
        fragment.showErrorState()
        return
    }
    fragment.answerIndex = (showQuestion).order

    val foundAnswer = viewModel.persSession.answerModels[fragment.questionKey]
    // A stored answer locks the question only if its own questionKey matches the lookup key,
    // ignoring case.
    fragment.locked = foundAnswer != null &&
        foundAnswer.questionKey.equals(fragment.questionKey, true)

    //calculate the remaining time
    var newRemainingTime = viewModel.questionTimeLeft(
        showQuestion.getServerTimeOrZero(), decryptedQuestion.duration
    )

    //if close to the end, drop it to zero
    if (newRemainingTime < 150) {
        // For example, 149 ms becomes 0, while 150 ms is kept.
        newRemainingTime = 0L
    }

    fragment.questionTimeMillis = newRemainingTime

    //check validity
    fragment.questionTimeMillis = if (fragment.questionTimeMillis <= decryptedQuestion.duration * 1000L) {
        fragment.questionTimeMillis
    } else {
        // A remaining time longer than the whole question is logged as a failed ui event, with the
        // key, the remaining time and the duration in milliseconds.
        fragment.logger.trackStatefulEvent(
            "ui", Bundle().apply {
                putString("caller", "TestFragment")
                putString("data", "questionKey:" + fragment.questionKey + ", REMAINING_MAX_MS:" + fragment.questionTimeMillis + ", duration:" + (decryptedQuestion.duration * 1000L))
                putString("message", "REMAINING_MAX_MS is bigger than q duration")
            }, ResultState.Failed
        )

        // The value is capped at the full duration. For example, duration 20 gives a 20000 ms cap,
        // so a remaining time of 23000 is logged and set to 20000.
        decryptedQuestion.duration * 1000L
    }

    // timeUp is true only at exactly zero, which because of the 150 ms rule also covers any
    // remainder below 150.
    fragment.timeUp = (fragment.questionTimeMillis == 0L)

    // progressMax takes the raw duration, which the checks above scale by 1000 to compare with
    // milliseconds.
    fragment.progressMax =  decryptedQuestion.duration

    //statistics
    fragment.optionCount = decryptedQuestion.options.size


    //Soru
    requireView().findViewById<TextView>(ViewIds.text_question).text = decryptedQuestion.question

    //bottom
    if (!fragment.locked) {

        requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard).show()

        if (viewModel.persSession.choiceEliminationUsed[fragment.questionKey] == true) {
            // These flags are only ever set here, never cleared, so a true value left from earlier
            // stays true.
            fragment.choiceEliminated = true
        }

        if (viewModel.persSession.multipleChoiceUsed[fragment.questionKey] == true) {
            fragment.doubleAnswerSelected = true
        }

        // The saved selections for this question key are passed on, or null if none were saved.
        fragment.renderQuestion(
            decryptedQuestion, viewModel.persSession.playerContestState, viewModel.persSession.qSelectedIndexes[fragment.questionKey]
        )

        //update eleme butonu if question previously marked to eliminate
        if (viewModel.persSession.choiceEliminationUsed[fragment.questionKey] == true) {
            fragment.renderEliminatedChoice()
        }

        if (viewModel.persSession.multipleChoiceUsed[fragment.questionKey] == true) {
            // choiceCountProtected follows whether the double answer was used on this question and
            // is reset to false for every other question.
            viewModel.choiceCountProtected = true
            fragment.renderMultipleChoice()
        } else viewModel.choiceCountProtected = false


        // The winner check comes first, so a winner never reaches the not-playing branch. For a
        // winner the wildcard buttons are hidden and the winning-questions label is shown.
        if (viewModel.persSession.currentUserWinner) {
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard)
                .setBackgroundResource(R.drawable.card_background_r15_border_purple_bottom)

            requireView().findViewById<ConstraintLayout>(ViewIds.layout_bottom_wildcard_root).hide()
            requireView().findViewById<AppCompatTextView>(ViewIds.text_kazandiran_sorular).show()
        } else if (viewModel.persSession.playerContestState.isNotPlaying()) {
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard)
                .setBackgroundResource(R.drawable.card_background_r15_border_bottom)
            requireView().findViewById<AppCompatTextView>(ViewIds.text_kazandiran_sorular).hide()
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_bottom_wildcard_root).show()
            // A player who is not playing sees both wildcards, but disabled.
            fragment.enableMultipleChoiceWildcard(false, true, false)
            fragment.enableChoiceEliminationWildcard(false, true, false)
        }
        else {
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard)
                .setBackgroundResource(R.drawable.card_background_r15_border_bottom)
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_bottom_wildcard_root).show()
            requireView().findViewById<AppCompatTextView>(ViewIds.text_kazandiran_sorular).hide()

            val multipleChoiceCount = viewModel.multipleChoiceCount.value
            val choiceEliminationCount = viewModel.choiceEliminationCount.value
            // Each wildcard needs both session permission and a positive count; a null count
            // counts as unavailable, the same rule the click listeners use.
            val multipleChoiceUsable =
                viewModel.persSession.isMultipleChoiceUsable() && multipleChoiceCount != null && multipleChoiceCount > 0L
            fragment.enableMultipleChoiceWildcard(
                multipleChoiceUsable, true, false
            )
            val choiceEliminationUsable =
                viewModel.persSession.isChoiceEliminationUsable() && choiceEliminationCount != null && choiceEliminationCount > 0L
            fragment.enableChoiceEliminationWildcard(choiceEliminationUsable, true, false)
        }
    }
    //already answered
    else {

        //since it's locked, answers must be available
        fragment.renderAnswer(
            foundAnswer!!,
            decryptedQuestion.options
        )

        // Once the question is answered, only a winner keeps the wildcard card, shown with the
        // purple border and the label.
        if (viewModel.persSession.currentUserWinner) {
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard)
                .setBackgroundResource(R.drawable.card_background_r15_border_purple_bottom)
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_bottom_wildcard_root).hide()

            requireView().findViewById<AppCompatTextView>(ViewIds.text_kazandiran_sorular).show()
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard).show()
        } else {
            // For every other player the whole wildcard card is made invisible.
            requireView().findViewById<ConstraintLayout>(ViewIds.layout_wildcard).makeInvisible()
        }
    }

}
