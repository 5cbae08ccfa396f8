/*
 * Returns the localized currency label: USD, matched case-insensitively, gets the usd string; TRY
 * and every other code get the tl string.
 */
package com.evnetia.oynakazan.presentation.util

import android.content.Context
import com.oynakazanapp.android.R

fun getCurrencyLabel(context: Context, currency: String): String {
    return if (currency.equals("TRY", true))
        context.resources.getString(R.string.tl)
    else if (currency.equals("USD", true))
        context.resources.getString(R.string.usd)
    else
        context.resources.getString(R.string.tl)
}
