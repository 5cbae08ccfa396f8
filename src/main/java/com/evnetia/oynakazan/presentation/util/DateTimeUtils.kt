/*
 * Interface whose default method splits an epoch-millisecond time into calendar fields, read
 * through Calendar in the device's default time zone and locale.
 */
package com.evnetia.oynakazan.presentation.util

import java.util.Calendar

interface DateTimeUtils {

    /** Returns minute, hour, day of month, month (1-based) and year of the given time. */
    fun extractComponents(timeMillis: Long): List<Int> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis

        // Each field is read in its own try, so a failure zeroes only that field; a failing MINUTE
        // read still returns [0, hour, day, month, year].
        var minute = 0
        try {
            minute = calendar.get(Calendar.MINUTE)
        } catch (e: Exception) {}

        var hour = 0
        try {
            hour = calendar.get(Calendar.HOUR_OF_DAY)
        } catch (e: Exception) {}

        var day = 0
        try {
            day = calendar.get(Calendar.DAY_OF_MONTH)
        } catch (e: Exception) {}

        var month = 0
        try {
            month = calendar.get(Calendar.MONTH) + 1
        } catch (e: Exception) {}

        var year = 0
        try {
            year = calendar.get(Calendar.YEAR)
        } catch (e: Exception) {}

        return listOf(minute, hour, day, month, year)
    }
}
