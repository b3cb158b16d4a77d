/*
 * Loads a page in an off-screen WebView and watches every resource request the page makes. It
 * reports the first request whose URL looks like a video stream, with that request's headers,
 * through onFound. The request hook runs on a background thread while the other WebView work runs
 * on the main looper, so an AtomicBoolean lets only one outcome report. After each page finish, a
 * script makes the first matching iframe load its data-src. A 25 s timer calls onError if nothing
 * matched, and either outcome destroys the WebView; loading and the timer begin only in start().
 */
package com.tv.filx

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean

class PlayerPageExtractor(
    context: Context,
    private val pageUrl: String,
    private val onFound: (url: String, headers: Map<String, String>) -> Unit,
    private val onError: () -> Unit
) {

    /**
     * Main-thread handler that lets the background request hook hand WebView teardown and onFound
     * back to the main thread.
     */
    private val handler =
        Handler(Looper.getMainLooper())

    /**
     * Set atomically, so only the first stream match or the timeout reports.
     */
    private val resolved = AtomicBoolean(false)

    /**
     * Built from the application context so it holds no Activity; cleanup() destroys it after a
     * stream match or the timeout.
     */
    private val webView =
        WebView(context.applicationContext)

    fun start() {
        // Posting lets start() be called from any thread, while setup and loading still run on the
        // main thread.
        handler.post {
            setupWebView()
            webView.loadUrl(pageUrl)
        }
    }

    private fun setupWebView() {

        val s = webView.settings

        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Images are skipped because only request URLs matter here; autoplay without a gesture
        // lets a player request its stream with no user input.
        s.loadsImagesAutomatically = false
        s.mediaPlaybackRequiresUserGesture = false

        s.mixedContentMode =
            WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // ✅ Force fresh page
        s.cacheMode = WebSettings.LOAD_NO_CACHE

        // ✅ Android TV Chrome UA
        s.userAgentString =
            "Mozilla/5.0 (Linux; Android 13; TV) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/120.0.0.0 Safari/537.36"

        // ✅ Accept cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Third-party cookies are allowed per WebView, so cookies set by frames from other hosts
        // are kept.
        cookieManager.setAcceptThirdPartyCookies(
            webView,
            true
        )

        webView.webViewClient =
            object : WebViewClient() {

                // Runs on a background thread for each resource request and only observes it.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest
                ): WebResourceResponse? {

                    val url =
                        request.url.toString()

                    // The URL test runs first, so the flag flips only for a stream; e.g. if
                    // master.m3u8 and then index.m3u8 are requested, only master.m3u8 is reported.
                    if (
                        isVideoStream(url) &&
                        resolved.compareAndSet(false, true)
                    ) {

                        // Copied before the hop to the main thread, so onFound gets a snapshot of
                        // this request's headers.
                        val headers =
                            HashMap(
                                request.requestHeaders
                            )

                        // WebView may only be touched on the main thread
                        handler.post {
                            cleanup()
                        }

                        // Queued after the cleanup post, so the WebView is torn down before
                        // onFound runs.
                        handler.post {
                            onFound(
                                url,
                                headers
                            )
                        }
                    }

                    // The base method returns null, so the WebView fetches every request itself
                    // and the stream request is not blocked.
                    return super
                        .shouldInterceptRequest(
                            view,
                            request
                        )
                }

                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {
                    if (
                        resolved.get() ||
                        url == null
                    ) return

                    // An iframe that has only data-src does not load; once its src is set, its
                    // requests also reach shouldInterceptRequest.
                    injectIframeFix()
                }
            }

        // 🔥 25 sec timeout
        handler.postDelayed({

            // The timer is never cancelled; if a stream already claimed the flag, this does
            // nothing, otherwise it claims the flag so a late match cannot report as well.
            if (resolved.compareAndSet(false, true)) {

                cleanup()
                onError()
            }

        }, 25000)
    }

    private fun isVideoStream(
        url: String
    ): Boolean {

        val u = url.lowercase()

        return u.contains(".m3u8") ||
                u.contains(".mp4") ||
                u.contains(".mpd") ||
                u.contains("/hls/") ||
                u.contains("master.m3u8")
    }

    private fun injectIframeFix() {

        // Tries an iframe inside #options-0, then one whose src contains cdn, then any iframe; the
        // null callback discards the script's result.
        webView.evaluateJavascript(
            """
            (function(){
                let iframe =
                    document.querySelector('#options-0 iframe') ||
                    document.querySelector('iframe[src*="cdn"]') ||
                    document.querySelector('iframe');

                if (iframe) {
                    if (iframe.dataset && iframe.dataset.src) {
                        iframe.src = iframe.dataset.src;
                    }
                }
            })();
        """,
            null
        )
    }

    /**
     * Any exception is ignored, so on the timeout path onError still runs after cleanup.
     */
    private fun cleanup() {
        try {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.destroy()
        } catch (e: Exception) {
        }
    }
}
