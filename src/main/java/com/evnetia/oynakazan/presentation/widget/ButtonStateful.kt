/*
 * Implements a button view that swaps its text label for a progress wheel according to a state
 * value. Construction inflates the child layout, reads the text and text appearance attributes,
 * styles the text view and starts in the idle look. After that, assigning state is the only way to
 * change the look. Loading and success both make the view non-clickable and non-focusable, and
 * only idle restores interaction.
 */
package com.evnetia.oynakazan.presentation.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.oynakazanapp.android.R
import com.oynakazanapp.android.R.styleable as Styleable
import kotlinx.android.synthetic.main.button_stateful_view.view.*

/**
 * Represents a button with idle, loading and success states.
 * It shows a ProgressWheel while loading.
 */
class ButtonStateful(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : ConstraintLayout(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // Sentinel meaning no text appearance was given. getResourceId returns it when the attribute
    // is absent.
    val NONE = -99
    private var buttonText = ""
    private var textAppearanceResId = NONE

    private lateinit var textLayoutParams: LayoutParams
    var state: ButtonState = ButtonState.IDLE
        set(value) {
            // Assigning the current value again is ignored, so repeated LOADING assignments do not
            // re-run showLoading.
            if (field != value) {
                field = value
                when (state) {
                    ButtonState.IDLE -> resetToIdle()
                    ButtonState.LOADING -> showLoading()
                    ButtonState.SUCCESS -> showSuccess()
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.button_stateful_view, this, true)
        readAttributes(attrs)
        setupTextView()
        resetToIdle()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        if (attrs == null) {
            return
        }
        val typedArray = context.obtainStyledAttributes(attrs, Styleable.ButtonStateful) ?: return
        buttonText = typedArray.getString(Styleable.ButtonStateful_text) ?: ""
        textAppearanceResId = typedArray.getResourceId(Styleable.ButtonStateful_textAppearance, NONE)
        // The TypedArray must be recycled once read, and it is not touched after this.
        typedArray.recycle()
    }

    private fun setupTextView() {
        // get original layout params
        textLayoutParams = text.layoutParams as LayoutParams

        // set text appearance for text view
        if (textAppearanceResId != NONE) {
            // API 23 added the single-argument setTextAppearance, so older versions need the
            // overload that takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text.setTextAppearance(textAppearanceResId)
            } else {
                text.setTextAppearance(context, textAppearanceResId)
            }
        }
    }

    private fun resetToIdle() {
        isClickable = true
        isFocusable = true

        progress_wheel.visibility = View.GONE
        text.visibility = View.VISIBLE
        text.text = buttonText
    }

    private fun showLoading() {
        isClickable = false
        isFocusable = false

        text.visibility = View.GONE
        progress_wheel.visibility = View.VISIBLE
    }

    private fun showSuccess() {
        isClickable = false
        isFocusable = false

        progress_wheel.visibility = View.GONE
        // Shows the label left by the last idle reset, since nothing here changes its text.
        text.visibility = View.VISIBLE
    }

}
