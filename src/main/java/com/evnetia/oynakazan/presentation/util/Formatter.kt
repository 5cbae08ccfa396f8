/*
 * Formats counts, durations and digit strings for display, and picks bitmap sample sizes.
 */
package com.evnetia.oynakazan.presentation.util

import java.text.DecimalFormat

/**
 * Below 1000 the number is shown as is. Above that, whole millions get "M" and the thousands
 * remainder gets "K", e.g. 2,300,000 gives "2M 300K" with a plain pattern.
 */
fun formatCount(count: Long, decimalFormat: DecimalFormat): String {
    return if (count < 1000) "" + count else {
        val millions = (count / 1000000).toInt()
        val thousands = (count / 1000F) % 1000
        val thousandsString = decimalFormat.format(thousands);
        (if(millions > 0) "" + millions + "M"
            .plus(if(thousands < 1) "" else " $thousandsString" + "K") else thousandsString + "K")
    }
}

/**
 * Example: 125 gives "02:05"; minutes are not capped at 59.
 */
fun formatSeconds(time: Long): String {
    val mod = 60L
    val mins = time / mod
    val secs = time % mod
    val minsString = mins.toString()
    val minsStringFormatted = if (minsString.length == 1) "0$minsString" else minsString
    val secsString = secs.toString()
    val secsStringFormatted = if (secsString.length == 1) "0$secs" else secsString
    return "$minsStringFormatted:$secsStringFormatted"
}

/**
 * Groups from the right, e.g. "1234567" with "," gives "1,234,567"; a blank result becomes "0".
 */
fun groupDigits(count: String, delimiter: String): String = buildString {
    val chars = count.reversed().iterator()

    var pos = 1
    while (chars.hasNext()) {
        if (pos == 3) {
            append(chars.next())
            if (chars.hasNext()) {
                append(delimiter)
            }
            pos = 1
        } else {
            append(chars.next())
            pos++
        }
    }
    if (isBlank()) {
        append("0")
    }
}.reversed()

/**
 * Example: ratio 4.0 gives 4 and 4.1 gives 8.
 */
fun getInSampleSize(fileRatio: Float, sample: Int = 1): Int {
    return if (fileRatio <= 1) sample else {
        val newSample = sample * 2
        if (fileRatio <= newSample) newSample else getInSampleSize(fileRatio, newSample)
    }
}
