/*
 * Shows one web page in a WebView under a header with a back button and a title, both taken from
 * the launching intent's extras. onCreate wires the header before setupWebView loads the page, and
 * onStart reapplies the status bar colour whenever the screen becomes visible.
 */
package com.evnetia.oynakazan.presentation.ui.web_view

import android.os.Build
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.oynakazanapp.android.R
import com.evnetia.oynakazan.presentation.ui.finishActivity
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import kotlinx.android.synthetic.main.web_view_activity.*

class WebViewActivity : AppCompatActivity() {

    // Read lazily on first use. A missing extra becomes an empty string rather than null.
    private val url by lazy {
        intent.getStringExtra("arg_url") ?: ""
    }
    private val title by lazy {
        intent.getStringExtra("arg_title") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)

        image_back.setOnClickListener { finishActivity() }
        text_title.text = title

        setupWebView()
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColor(ContextCompat.getColor(this, R.color.gray_light), true)
        } else {
            setStatusBarColor(ContextCompat.getColor(this, R.color.secondaryColor))
        }
    }

    private fun setupWebView() = with(web_view) {
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webViewClient = WebViewClient()
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        loadUrl(url)
    }
}
