/*
 * Builds the intent that opens WebViewActivity, storing the url and title under the extra keys it
 * reads.
 */
package com.evnetia.oynakazan.presentation.ui.web_view

import android.content.Context
import android.content.Intent

fun Context.createIntent(url: String, title: String): Intent {
    val intent = Intent(this, WebViewActivity::class.java)
    intent.putExtra("arg_url", url)
    intent.putExtra("arg_title", title)
    return intent
}
