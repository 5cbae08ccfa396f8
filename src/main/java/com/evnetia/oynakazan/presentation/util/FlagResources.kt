package com.evnetia.oynakazan.presentation.util

import android.content.Context

fun getFlagResourceId(context: Context, countryCode: String): Int {
    // Resource names are ASCII, so lower-case independently of the device locale
    val code = countryCode.lowercase()
    // Returns 0 when no drawable named flag_<code> exists, so callers must check before using it.
    return context.resources.getIdentifier(
        String.format("flag_%s", code), "drawable", context.packageName
    )
}
