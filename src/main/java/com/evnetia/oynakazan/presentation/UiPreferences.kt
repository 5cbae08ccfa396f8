/*
 * Keeps the screen ratio and size metrics as top-level properties that any code can read but only
 * the save functions here can write. Each save updates memory first and then persists the value
 * with SharedPreferences apply, which writes asynchronously. loadPreferences restores the values
 * at startup.
 */
package com.evnetia.oynakazan.presentation

import android.content.SharedPreferences

/**
 * This default holds until a nonzero saved ratio is loaded; the three size values default to 0.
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
 * Because apply is asynchronous, the in-memory value changes at once, while the stored copy is
 * written later.
 */
fun saveScreenRatio(uiPrefs: SharedPreferences, value: Float) {
    screenRatio = value
    with(uiPrefs.edit()) {
        putFloat(Keys.SCREEN_RATIO, value)
        apply()
    }
}

fun saveScreenHeight(uiPrefs: SharedPreferences, value: Int) {
    screenHeight = value
    with(uiPrefs.edit()) {
        putInt(Keys.SCREEN_HEIGHT, value)
        apply()
    }
}

fun saveScreenWidth(uiPrefs: SharedPreferences, value: Int) {
    screenWidth = value
    with(uiPrefs.edit()) {
        putInt(Keys.SCREEN_WIDTH, value)
        apply()
    }
}

fun saveContentHeight(uiPrefs: SharedPreferences, value: Int) {
    contentHeight = value
    with(uiPrefs.edit()) {
        putInt(Keys.CONTENT_HEIGHT, value)
        apply()
    }
}

// Stored zero means "not saved yet"; the current value is kept then.
fun loadPreferences(uiPrefs: SharedPreferences) {
    val savedRatio = uiPrefs.getFloat(Keys.SCREEN_RATIO, 0.0F)
    // Since 0 means "missing", a real saved 0 cannot be told apart from it and leaves the current
    // value, such as the 1.77 default, in place.
    if (savedRatio != 0.0F)
        screenRatio = savedRatio

    val savedHeight = uiPrefs.getInt(Keys.SCREEN_HEIGHT, 0)
    if (savedHeight != 0)
        screenHeight = savedHeight

    val savedWidth = uiPrefs.getInt(Keys.SCREEN_WIDTH, 0)
    if (savedWidth != 0)
        screenWidth = savedWidth

    val savedContentHeight = uiPrefs.getInt(Keys.CONTENT_HEIGHT, 0)
    if (savedContentHeight != 0)
        contentHeight = savedContentHeight
}

/**
 * These are the keys each value is stored under; renaming one leaves values saved under the old
 * key unread.
 */
private object Keys {
    const val SCREEN_RATIO = "sr"
    const val SCREEN_HEIGHT = "sh"
    const val SCREEN_WIDTH = "sw"
    const val CONTENT_HEIGHT = "ch"
}
