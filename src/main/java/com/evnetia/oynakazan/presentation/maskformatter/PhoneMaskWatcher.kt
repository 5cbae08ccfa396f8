/*
 * Reformats a text field against a mask after each edit. Letters and digits are pulled from the
 * text and placed into the mask's slots in order, with literal mask characters inserted between
 * them. The result is written back into the same Editable, which makes the watcher fire again, so
 * a flag stops that nested call.
 */
package com.evnetia.oynakazan.presentation.maskformatter

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText

/**
 * Formats the text of [editText] by [mask] while it is typed: '9' takes a digit, 'A' a letter,
 * any other mask character is put in as it stands (e.g. "999 999" turns "123456" into "123 456").
 * Characters that do not fit their place are dropped, and input beyond the mask is cut off.
 */
class PhoneMaskWatcher(private val mask: String, private val editText: TextInputEditText) : TextWatcher {

    /**
     * True while the watcher is replacing the text itself, so the nested afterTextChanged returns
     * at once instead of formatting again.
     */
    private var isUpdating = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (isUpdating || s == null) return
        // Separators already in the text are dropped here, so literals come only from the mask;
        // for example, "123 4" becomes "1234" before slotting.
        val input = s.filter { it.isLetterOrDigit() }
        val formatted = StringBuilder()
        // Mask literals are only written once a character follows them.
        val pendingLiterals = StringBuilder()
        var index = 0
        // With mask "(999)" and input "12", "(" is written before the 1, and ")" is never written,
        // because no filled slot follows it.
        for (maskChar in mask) {
            if (maskChar != '9' && maskChar != 'A') {
                pendingLiterals.append(maskChar)
                continue
            }
            // Input characters that do not fit the current slot, such as a letter under '9', are
            // skipped and lost rather than saved for a later slot.
            while (index < input.length && !fits(maskChar, input[index])) index++
            if (index >= input.length) break
            formatted.append(pendingLiterals).append(input[index++])
            // The pending literals are cleared so they are written only once, just before the
            // first character that follows them.
            pendingLiterals.setLength(0)
        }
        // Text that already matches is left alone. That is also what ends the loop started by the
        // nested call.
        if (formatted.toString() != s.toString()) {
            isUpdating = true
            s.replace(0, s.length, formatted)
            // The cursor always moves to the end, even when the edit was made in the middle of the
            // text.
            editText.setSelection(editText.length())
            isUpdating = false
        }
    }

    private fun fits(maskChar: Char, c: Char): Boolean =
        if (maskChar == '9') c.isDigit() else c.isLetter()
}
