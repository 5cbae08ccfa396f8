/*
 * Applies the given font for both measuring and drawing while keeping the bold or italic style
 * already on the paint, or normal style when the paint has no typeface.
 */
package com.evnetia.oynakazan.presentation.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class TypefaceSpan(private val font: Typeface) : MetricAffectingSpan() {

    override fun updateMeasureState(textPaint: TextPaint) {
        applyTypeface(textPaint)
    }

    override fun updateDrawState(textPaint: TextPaint?) {
        applyTypeface(textPaint)
    }

    private fun applyTypeface(textPaint: TextPaint?) {
        val old: Typeface? = textPaint!!.getTypeface()
        val oldStyle = old?.style ?: 0
        textPaint.setTypeface(Typeface.create(font, oldStyle))
    }
}
