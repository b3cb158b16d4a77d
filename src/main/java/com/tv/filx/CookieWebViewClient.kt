package com.tv.filx

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The hidden WebView's client: when a page finishes, reads its cookies and hands t_hash_t to the
 * activity once; a main-frame load error removes the hidden WebView.
 */
class CookieWebViewClient(
    private val cookieManager: CookieManager,
    private val activity: MainActivity,
    private val hiddenWebView: WebView
) : WebViewClient() {

    private var delivered = false

    override fun onPageFinished(view: WebView, url: String) {
        if (delivered) return
        val tHashT = activity.extractTHashT(cookieManager.getCookie(url) ?: return) ?: return
        delivered = true
        activity.deliverCookie(tHashT, hiddenWebView)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
        if (request.isForMainFrame) activity.cleanupWebView(hiddenWebView)
    }
}
