package com.lanrania.lib_base.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * The reader's web view: links open inside it, and a thin bar on top shows the load progress until
 * the page is done.
 */
class ArticleProgressWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
    }

    init {
        val barHeight = (3 * resources.displayMetrics.density + 0.5f).toInt()
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, barHeight, 0, 0))
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress >= 100) GONE else VISIBLE
            }
        }
    }
}
