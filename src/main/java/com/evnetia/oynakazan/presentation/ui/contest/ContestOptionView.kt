/*
 * Draws one contest answer option as a progress bar used as a coloured fill, with the option text
 * and an optional vote count over it. Colours and bar drawables are resolved once at construction.
 * Each show or update call swaps the bar drawable and sets the progress, the text colour and
 * whether the count is visible. showIdleOption and showEliminatedOption take clickability from
 * their argument, while updateState always turns it off. updateState maps each ContestState to a
 * look: Loading uses the idle bar, Idle the eliminated bar, Content the selected bar, Empty the
 * correct bar and Error the incorrect bar.
 */
package com.evnetia.oynakazan.presentation.ui.contest

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.oynakazanapp.android.R.id as ViewIds
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.show
import com.oynakazanapp.android.R

class ContestOptionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Resolved once. Grayish is used for most states, and white only for Content.
     */
    private val grayishColor = ContextCompat.getColor(context, R.color.grayish)
    private val whiteColor = ContextCompat.getColor(context, R.color.white)
    private val labelColor = ContextCompat.getColor(context, R.color.text_label)

    /**
     * One drawable instance per look, shared by every call that shows that state.
     */
    private val idleDrawable = ContextCompat.getDrawable(context, R.drawable.progress_contest_option_idle)
    private val correctDrawable = ContextCompat.getDrawable(context, R.drawable.progress_contest_option_correct)
    private val incorrectDrawable = ContextCompat.getDrawable(context, R.drawable.progress_contest_option_incorrect)
    private val selectedDrawable = ContextCompat.getDrawable(context, R.drawable.progress_contest_option_selected)
    private val eliminatedDrawable = ContextCompat.getDrawable(context, R.drawable.progress_contest_option_eliminated)

    init {
        // With attachToRoot true, the inflated children go directly under this view.
        LayoutInflater.from(context).inflate(R.layout.contest_option_view, this, true)
        val transparent = ContextCompat.getColor(context, android.R.color.transparent)
        setBackgroundColor(transparent)
    }

    /**
     * Resets the row for a fresh question: an empty bar, grayish text and the count hidden.
     */
    fun showIdleOption(optionText: String, isActive: Boolean) {
        findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = idleDrawable
        findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(0)
        findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(grayishColor)
        findViewById<AppCompatTextView>(ViewIds.text_option).text = optionText
        findViewById<AppCompatTextView>(ViewIds.text_count).hide()
        setInteractive(isActive)
    }

    /**
     * Same as the idle row, except the eliminated bar is filled to 100.
     */
    fun showEliminatedOption(optionText: String, isActive: Boolean) {
        findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = eliminatedDrawable
        findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(100)
        findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(grayishColor)
        findViewById<AppCompatTextView>(ViewIds.text_option).text = optionText
        findViewById<AppCompatTextView>(ViewIds.text_count).hide()
        setInteractive(isActive)
    }

    fun updateState(optionState: ContestState, voteCount: Long, countFormatted: String, percent: Int, optionText: String = "") {
        // Keep a minimum visible bar width
        val percentFinal = when {
            // Example: 3 becomes 15 and 60 stays 60. Values above 100 are passed on unchanged.
            percent < 15 -> 15
            else -> percent
        }

        // Done before the branch, so every state, including unmatched ones, ends up non-clickable.
        setInteractive(false)

        // A blank optionText keeps the text already shown. A non-blank one also unhides the text
        // view.
        if (!optionText.isBlank()) {
            findViewById<AppCompatTextView>(ViewIds.text_option).show()
            findViewById<AppCompatTextView>(ViewIds.text_option).text = optionText
        }

        // Apart from Content, each state fills the bar to the clamped percent. It shows
        // countFormatted in grayish only when that string has non-whitespace text.
        when (optionState) {
            ContestState.Loading -> {
                findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = idleDrawable
                findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(percentFinal)
                findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(grayishColor)
                if (countFormatted.isNotBlank()) {
                    findViewById<AppCompatTextView>(ViewIds.text_count).setTextColor(grayishColor)
                    findViewById<AppCompatTextView>(ViewIds.text_count).text = countFormatted
                    findViewById<AppCompatTextView>(ViewIds.text_count).show()
                }
                else {
                    findViewById<AppCompatTextView>(ViewIds.text_count).hide()
                }
            }

            ContestState.Idle -> {
                findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = eliminatedDrawable
                findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(percentFinal)
                findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(grayishColor)
                if (countFormatted.isNotBlank()) {
                    findViewById<AppCompatTextView>(ViewIds.text_count).setTextColor(grayishColor)
                    findViewById<AppCompatTextView>(ViewIds.text_count).text = countFormatted
                    findViewById<AppCompatTextView>(ViewIds.text_count).show()
                }
                else {
                    findViewById<AppCompatTextView>(ViewIds.text_count).hide()
                }
            }

            // Content ignores percent and count: the bar is full and the text is white.
            ContestState.Content -> {
                findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = selectedDrawable
                findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(100)
                findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(whiteColor)
                findViewById<AppCompatTextView>(ViewIds.text_count).hide()
            }

            ContestState.Empty -> {
                findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = correctDrawable
                findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(percentFinal)
                findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(grayishColor)
                if (countFormatted.isNotBlank()) {
                    findViewById<AppCompatTextView>(ViewIds.text_count).setTextColor(grayishColor)
                    findViewById<AppCompatTextView>(ViewIds.text_count).text = countFormatted
                    findViewById<AppCompatTextView>(ViewIds.text_count).show()
                }
                else {
                    findViewById<AppCompatTextView>(ViewIds.text_count).hide()
                }
            }

            ContestState.Error -> {
                findViewById<ProgressBar>(ViewIds.progress_bar).progressDrawable = incorrectDrawable
                findViewById<ProgressBar>(ViewIds.progress_bar).setProgress(percentFinal)
                findViewById<AppCompatTextView>(ViewIds.text_option).setTextColor(grayishColor)
                if (countFormatted.isNotBlank()) {
                    findViewById<AppCompatTextView>(ViewIds.text_count).setTextColor(grayishColor)
                    findViewById<AppCompatTextView>(ViewIds.text_count).text = countFormatted
                    findViewById<AppCompatTextView>(ViewIds.text_count).show()
                }
                else {
                    findViewById<AppCompatTextView>(ViewIds.text_count).hide()
                }
            }
            else -> {
            }
        }
    }

    /**
     * setOnClickListener makes the view clickable again, so a later setInteractive(false) is what
     * turns taps off.
     */
    fun setOnOptionClickListener(action: () -> Unit) {
        setOnClickListener { action() }
    }

    /**
     * Clickable and focusable are always set together.
     */
    fun setInteractive(isActive: Boolean) {
        isClickable = isActive
        isFocusable = isActive
    }
}
