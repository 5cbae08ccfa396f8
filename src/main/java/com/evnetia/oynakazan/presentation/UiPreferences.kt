package com.evnetia.oynakazan.presentation

import android.content.SharedPreferences

/**
 * Kept when no ratio has been saved, because loadPreferences skips a stored zero.
 */
var screenRatio: Float = 1.77F
    private set

var screenHeight: Int = 0
    private set

var screenWidth: Int = 0
    private set

var contentHeight: Int = 0
    private set

/**
 * The in-memory value changes at once; apply() writes to disk asynchronously.
 */
fun saveScreenRatio(uiPrefs: SharedPreferences, value: Float) {
    screenRatio = value
    with(uiPrefs.edit()) {
        putFloat(Keys.sr, value)
        apply()
    }
}

/**
 * A stored zero counts as unsaved on the next load, so the current value is kept.
 */
fun saveScreenHeight(uiPrefs: SharedPreferences, value: Int) {
    screenHeight = value
    with(uiPrefs.edit()) {
        putInt(Keys.sh, value)
        apply()
    }
}

fun saveScreenWidth(uiPrefs: SharedPreferences, value: Int) {
    screenWidth = value
    with(uiPrefs.edit()) {
        putInt(Keys.sw, value)
        apply()
    }
}

fun saveContentHeight(uiPrefs: SharedPreferences, value: Int) {
    contentHeight = value
    with(uiPrefs.edit()) {
        putInt(Keys.ch, value)
        apply()
    }
}

// Stored zero means "not saved yet"; the current value is kept then.
fun loadPreferences(uiPrefs: SharedPreferences) {
    val savedRatio = uiPrefs.getFloat(Keys.sr, 0.0F)
    if (savedRatio != 0.0F)
        screenRatio = savedRatio

    val savedHeight = uiPrefs.getInt(Keys.sh, 0)
    if (savedHeight != 0)
        screenHeight = savedHeight

    val savedWidth = uiPrefs.getInt(Keys.sw, 0)
    if (savedWidth != 0)
        screenWidth = savedWidth

    val savedContentHeight = uiPrefs.getInt(Keys.ch, 0)
    if (savedContentHeight != 0)
        contentHeight = savedContentHeight
}

/**
 * These keys are persisted; renaming one leaves already saved values unread.
 */
private object Keys {
    const val sr = "sr"
    const val sh = "sh"
    const val sw = "sw"
    const val ch = "ch"
}
