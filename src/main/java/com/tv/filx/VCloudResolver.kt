/*
 * Loads a page in an off-screen WebView and, after each page finish, runs a script that looks for
 * a redirect link. The script returns a global url variable if one exists, otherwise the first
 * hubcloud http(s) link found in an inline script. The first result starting with http goes to
 * onSuccess, and if none arrives, a 12 s timer reports onError. Its callbacks all run on the main
 * thread, so a plain flag allows only one outcome, and each outcome destroys the WebView.
 */
package com.tv.filx

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class VCloudResolver(
    context: Context,
    private val pageUrl: String,
    private val onSuccess: (String) -> Unit,
    private val onError: () -> Unit
) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by whichever of success or timeout comes first; later page finishes, script results and
     * timers then do nothing.
     */
    private var resolved = false

    private val webView =
        WebView(context.applicationContext)

    fun start() {

        handler.post {
            setup()
            webView.loadUrl(pageUrl)
            // Armed with the load, so a page that never finishes still ends the attempt.
            timeout()
        }

    }

    private fun setup() {

        val s = webView.settings

        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.loadsImagesAutomatically = false
        s.mediaPlaybackRequiresUserGesture = false
        s.cacheMode = WebSettings.LOAD_NO_CACHE
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        s.userAgentString =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        CookieManager.getInstance()
            .setAcceptCookie(true)

        CookieManager.getInstance()
            .setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient =
            object : WebViewClient() {

                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {

                    if (resolved) return

                    // Runs after every page finish, so each redirect step gets its own extraction
                    // attempt.
                    extractStream()

                }
            }
    }

    private fun extractStream() {

        val js = """
    (function(){

        try {

            // VCloud puts redirect in JS var named "url"
            if (typeof url !== "undefined") {
                return url;
            }

            // fallback: search inside scripts
            var scripts = document.getElementsByTagName("script");
            for (var i = 0; i < scripts.length; i++) {
                var t = scripts[i].innerHTML || "";
                var m = t.match(/https?:\/\/[^"']*hubcloud[^"']*/);
                if (m) return m[0];
            }

            return "";

        } catch(e) {
            return "";
        }

    })();
    """

        webView.evaluateJavascript(js) { result ->

            if (resolved) return@evaluateJavascript

            val link = result
                .replace("\"", "")
                .trim()

            if (link.startsWith("http")) {

                resolved = true

                // cleanup only posts the teardown, so onSuccess runs while the WebView still
                // exists.
                cleanup()

                onSuccess(link)

                return@evaluateJavascript
            }

            // Each miss arms another 12 s timer, and a later page finish can still succeed before
            // any timer fires.
            timeout()
        }
    }

    private fun timeout() {

        // Timers are never cancelled; the resolved check turns every timer after the first outcome
        // into a no-op.
        handler.postDelayed({

            if (!resolved) {

                resolved = true
                cleanup()
                onError()

            }

        }, 12_000)
    }

    private fun cleanup() {

        // Posted, so the teardown runs after the current callback and its onSuccess or onError
        // return; any exception is ignored.
        handler.post {
            try {
                webView.stopLoading()
                webView.destroy()
            } catch (e: Exception) {
            }
        }
    }
}
