package com.tv.filx

import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.net.InetSocketAddress

/**
 * Serves pages on loopback: each path answers its body with "BASE" replaced by the server's own
 * address, or a 302 to the rest of a body that starts with "->"; other paths answer 404.
 */
class PageServer(vararg pages: Pair<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    /** The headers of each request, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<com.sun.net.httpserver.Headers>()

    init {
        val byPath = pages.toMap()
        server.createContext("/") { exchange ->
            requests += exchange.requestHeaders
            val body = byPath[exchange.requestURI.path]?.replace("BASE", base)
            when {
                body == null -> exchange.sendResponseHeaders(404, -1)
                body.startsWith("->") -> {
                    exchange.responseHeaders.add("Location", body.substring(2))
                    exchange.sendResponseHeaders(302, -1)
                }
                else -> {
                    val bytes = body.toByteArray()
                    exchange.sendResponseHeaders(200, bytes.size.toLong())
                    exchange.responseBody.write(bytes)
                }
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper until [done] holds, for up to [seconds]; resolvers answer from other threads. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

/** Robolectric's WebView, which also keeps each WebView that loads a URL, so a test can play its page. */
@Implements(WebView::class)
class LoadedWebViews : ShadowWebView() {
    companion object {
        val loaded = mutableListOf<WebView>()

        fun lastLoading(url: String): WebView = loaded.last { shadowOf(it).lastLoadedUrl == url }
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        loaded += realView as WebView
    }
}

/** A request as the WebView hands it to its client. */
fun webRequest(url: String, mainFrame: Boolean = true, headers: Map<String, String> = emptyMap()) =
    object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }
