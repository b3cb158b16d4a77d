/*
 * Drives an off-screen WebView to find a media URL for a page. start() configures the view,
 * installs the clients and schedules a 25 s timeout on a main-looper handler. After each page
 * finish, an injected script that presses play controls runs at once and again at 1.5, 3 and 5 s.
 * Every resource request passes through shouldInterceptRequest, where the first URL matching a
 * stream pattern is reported with Referer and User-Agent headers. The stream, main-page error and
 * timeout paths race on one AtomicBoolean, and the winner clears the handler's queue and destroys
 * the WebView.
 */
package com.tv.filx

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads a page in an off-screen WebView, clicks likely play controls, and reports the first
 * request URL that looks like a media stream, or an error when the page fails or after 25 s without
 * one. start() creates a WebView, so it must be called on the main thread.
 */
class WebViewExtractor(
    private val context: Context,
    private val url: String,
    private val onVideoFound: (videoUrl: String, headers: Map<String, String>) -> Unit,
    private val onError: () -> Unit
) {
    private val TAG = "WebViewExtractor"
    /**
     * All trigger reruns, the timeout and the reports go through this main-looper handler, so one
     * removeCallbacksAndMessages(null) cancels every pending one at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set, atomically, on the first stream match, main page error or timeout, so only one of
     * onVideoFound and onError fires, once per extractor.
     */
    private val videoFound = AtomicBoolean(false)

    fun start() {
        Log.d(TAG, "Starting WebView extraction for: $url")

        // The view is never attached to a layout; it lives only as this local, captured by the
        // clients and the timeout lambda.
        val webView = WebView(context)

        val settings = webView.settings
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the script's play() calls start a video without a real touch, so the player can
            // begin requesting its stream.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true

            // The same string is sent as the User-Agent header with a found stream.
            userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Safari/537.36"
        }

        // In order, the script clicks the body and two known player IDs, and submits forms with id
        // F1 or an action containing /dl. It then clicks the first match of each selector, every
        // button whose text contains play and every img whose src contains play, and finally mutes
        // and plays every video.
        val jsTrigger = """
            (function(){

            console.log("Universal play trigger started");

            // simulate click
            document.body.click();

            // click player container
            var c=document.getElementById("player-button-container");
            if(c){ console.log("Clicking player-button-container"); c.click(); }

            // click inner play
            var b=document.getElementById("player-button");
            if(b){ console.log("Clicking player-button"); b.click(); }

            // submit ruby form
            var forms=document.querySelectorAll("form");
            forms.forEach(function(f){
             if(f.id==="F1" || (f.action && f.action.includes("/dl"))){
              console.log("Submitting form");
              f.submit();
             }
            });

            // common play buttons
            var selectors=[
            "#vid_play",
            ".play-button",
            ".play-btn",
            ".playButton",
            ".jw-icon-display",
            ".jw-display-icon-container",
            ".vjs-big-play-button",
            ".plyr__control--overlaid",
            ".fp-ui",
            ".fp-play",
            ".btn-play",
            ".video-play-button",
            ".start-button",
            ".play"
            ];

            selectors.forEach(function(sel){
             var el=document.querySelector(sel);
             if(el){
              console.log("Clicking",sel);
              el.click();
             }
            });

            // click any play text
            var buttons=document.querySelectorAll("button");
            buttons.forEach(function(btn){
             if(btn.innerText && btn.innerText.toLowerCase().includes("play")){
              btn.click();
             }
            });

            // click play images
            var imgs=document.querySelectorAll("img");
            imgs.forEach(function(img){
             if(img.src && img.src.toLowerCase().includes("play")){
              img.click();
             }
            });

            // force video play
            var vids=document.querySelectorAll("video");
            vids.forEach(function(v){
             try{
              v.muted=true;
              v.play();
             }catch(e){}
            });

            })();
        """.trimIndent()

        webView.apply {

            webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    Log.d(TAG, "Page loading started: $url")
                }

                override fun onPageFinished(view: WebView?, url: String?) {

                    Log.d(TAG, "Page loaded: $url")

                    // A submitted form navigates and fires onPageFinished again, so each finished
                    // page schedules its own four runs.
                    view?.evaluateJavascript(jsTrigger, null)

                    this@WebViewExtractor.handler.postDelayed({
                        view?.evaluateJavascript(jsTrigger, null)
                    }, 1500)

                    this@WebViewExtractor.handler.postDelayed({
                        view?.evaluateJavascript(jsTrigger, null)
                    }, 3000)

                    this@WebViewExtractor.handler.postDelayed({
                        view?.evaluateJavascript(jsTrigger, null)
                    }, 5000)
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {

                    // A null request gives the string "null", which matches no pattern.
                    val requestUrl = request?.url.toString()

                    Log.v(TAG, "Intercepted request: $requestUrl")

                    val u = requestUrl.lowercase()

                    if ((u.contains(".m3u8") ||
                                u.contains(".mp4") ||
                                u.contains(".mpd") ||
                                u.contains(".mkv") ||
                                u.contains(".ts") ||
                                u.contains("/hls/") ||
                                u.contains("master.m3u8") ||
                                u.contains("playlist")) &&
                        videoFound.compareAndSet(false, true)
                    ) {

                        Log.d(TAG, "🎥 Video stream detected: $requestUrl")

                        // This callback runs off the UI thread, so the report and the WebView
                        // teardown are posted to the main handler.
                        this@WebViewExtractor.handler.post {

                            onVideoFound(
                                requestUrl,
                                mapOf(
                                    "Referer" to this@WebViewExtractor.url,
                                    "User-Agent" to settings.userAgentString
                                )
                            )

                            // The pending trigger runs and the timeout would reach the destroyed WebView.
                            this@WebViewExtractor.handler.removeCallbacksAndMessages(null)

                            try {
                                stopLoading()
                                destroy()
                            } catch (_: Exception) {}

                            Log.d(TAG, "WebView destroyed after video detection")
                        }
                    }

                    // The default response lets every request, the matched one included, load
                    // unchanged; the extractor only watches.
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {

                    Log.e(TAG, "WebView error: ${error?.description}")

                    // Called for every failed request. Only a failed main page ends the attempt, once
                    // and only before a stream was found; failed subresources such as ads are ignored.
                    if (request?.isForMainFrame != true || !videoFound.compareAndSet(false, true)) return

                    // Uses the same teardown as the timeout, run through the handler.
                    this@WebViewExtractor.handler.post { fail(webView) }
                }
            }

            webChromeClient = object : WebChromeClient() {

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d(
                        TAG,
                        "JS Console: ${consoleMessage?.message()} -- line ${consoleMessage?.lineNumber()}"
                    )
                    // Returning true marks the message as handled here.
                    return true
                }
            }
        }

        Log.d(TAG, "Loading URL in WebView...")

        // Loading starts before the timeout is posted, so the 25 s counts from this call.
        webView.loadUrl(url)

        // Without a stream in 25 s the attempt ends, so the WebView does not load on forever.
        handler.postDelayed({
            // compareAndSet makes the timeout a no-op if a stream or a main-page error already
            // claimed the result.
            if (videoFound.compareAndSet(false, true)) fail(webView)
        }, 25000)
    }

    /** Ends the attempt without a stream: drops the pending posts, tears the WebView down, reports. */
    private fun fail(webView: WebView) {
        handler.removeCallbacksAndMessages(null)
        try {
            webView.stopLoading()
            webView.destroy()
        } catch (_: Exception) {}
        // onError is called only after teardown, on the main thread, and at most once, because
        // every caller first wins the compareAndSet.
        onError()
    }
}
