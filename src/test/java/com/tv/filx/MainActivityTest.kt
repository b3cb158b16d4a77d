/*
 * Runs MainActivity under Robolectric and checks its startup, the two local HTTP servers, the
 * hidden cookie WebView, and back handling. It also checks how WebBridge.playVideo routes a url to
 * a resolver that ends in PlayerActivity or in an error toast. Each test gets a freshly set-up
 * activity. play calls the bridge as the page would, and awaitPlayer polls the activity's started
 * intents for the PlayerActivity launch and returns its VideoData. Local pages come from
 * PageServer, while page-based resolvers are driven by calling the WebViewClient of the WebView
 * that LoadedWebViews recorded for a url. The main looper is idled or advanced by hand, so
 * timeouts fire only when a test moves the clock.
 */
package com.tv.filx

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViews::class])
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private val http = OkHttpClient()

    private val webView get() = activity.findViewById<WebView>(R.id.main_webview)
    /**
     * The page reaches the app through the AndroidApp JavaScript interface, and the tests call
     * that object directly instead of running page script.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidApp") as MainActivity.WebBridge

    @Before
    fun start() {
        activity = controller.setup().get()
    }

    @After
    fun stop() {
        // Some tests destroy the activity themselves, so teardown runs only if it is still alive.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * The url goes into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private fun play(url: String) = bridge.playVideo("""{"url":"$url","title":"T"}""")

    /** The VideoData of the PlayerActivity that the job ends in. */
    private fun awaitPlayer(): VideoData {
        var started: android.content.Intent? = null
        // Polling lets resolvers that work off the main thread finish. The intent is kept in
        // started because nextStartedActivity removes it from the queue.
        assertTrue("no player started", waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null })
        assertEquals(PlayerActivity::class.java.name, started!!.component!!.className)
        return started!!.getSerializableExtra("VIDEO_DATA") as VideoData
    }

    @Test
    fun launchLoadsThePageRunsTheIntroAndServesUntilDestroyed() {
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).webViewClient is MainWebViewClient)
        // Seven seconds of looper time carry the intro past its end: after that the overlay and
        // zoom hint are gone and the brand is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.intro_overlay).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_zoom_k).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.brand_container).visibility)

        val index = http.newCall(Request.Builder().url("http://127.0.0.1:8203/").build()).execute()
        assertEquals("/api/home", org.json.JSONObject(index.body!!.string()).getJSONArray("endpoints").get(0))
        val cookie = Request.Builder().url("http://127.0.0.1:7000/api/cookie")
            .post("""{"cookie":"c1"}""".toRequestBody("application/json".toMediaType())).build()
        assertEquals(200, http.newCall(cookie).execute().code)
        // A cookie posted to the server on 7000 becomes visible on activity.server.
        assertEquals("c1", activity.server.cookie)

        controller.pause().stop().destroy()
        // Binding either port throws if its server is still listening, so binding both proves that
        // destroy shut them down.
        for (port in listOf(8203, 7000)) ServerSocket().use { it.bind(InetSocketAddress("127.0.0.1", port)) }
    }

    @Test
    fun cookieBackendRejectsABodyWithoutCookie() {
        val request = Request.Builder().url("http://127.0.0.1:7000/api/cookie")
            .post("""{"other":"x"}""".toRequestBody("application/json".toMediaType())).build()
        val response = http.newCall(request).execute()
        assertEquals(400, response.code)
        // A body without a cookie field is refused with an error JSON and leaves the server's
        // cookie null.
        assertTrue(response.body!!.string().contains("error"))
        assertNull(activity.server.cookie)
    }

    private fun hiddenWebView(): WebView {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The hidden WebView is added directly under the content root. single() fails if there is
        // no such WebView or more than one.
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().single()
    }

    @Test
    fun silentCookieReachesStorageAndBackendAndTheHiddenWebViewGoes() {
        val hidden = hiddenWebView()
        val page = "https://net52.cc/tv/p.php"
        assertEquals(page, shadowOf(hidden).lastLoadedUrl)
        // Setting t_hash_t before onPageFinished mimics the page having set the cookie itself.
        CookieManager.getInstance().setCookie(page, "t_hash_t=abc123")
        shadowOf(hidden).webViewClient.onPageFinished(hidden, page)

        val prefs = activity.getSharedPreferences(NetflixMirrorStorage.PREFS_NAME, 0)
        // The preference is written at once, but the server's copy may arrive later, hence the
        // wait. The WebView is detached from the layout afterwards.
        assertEquals("abc123", prefs.getString(NetflixMirrorStorage.KEY_COOKIE, null))
        assertTrue(waitUntil { activity.server.cookie == "abc123" })
        assertNull(hidden.parent)
    }

    @Test
    fun cookieClientWaitsForTHashTAndDropsTheWebViewOnlyOnAMainFrameError() {
        val hidden = hiddenWebView()
        val client = shadowOf(hidden).webViewClient
        CookieManager.getInstance().setCookie("https://net52.cc/other", "session=1")
        client.onPageFinished(hidden, "https://net52.cc/other")
        // A failing subresource, here a script that is not the main frame, must not end the cookie
        // attempt.
        client.onReceivedError(hidden, webRequest("https://net52.cc/ad.js", mainFrame = false), null)
        shadowOf(Looper.getMainLooper()).idle()
        // A finished page without t_hash_t neither stores anything nor removes the WebView.
        assertTrue(hidden.parent != null)
        assertFalse(activity.getSharedPreferences(NetflixMirrorStorage.PREFS_NAME, 0).contains(NetflixMirrorStorage.KEY_COOKIE))

        // A main-frame error does remove the WebView, even though no cookie was found.
        client.onReceivedError(hidden, webRequest("https://net52.cc/tv/p.php"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(hidden.parent)
    }

    @Test
    fun backGoesBackInThePageOrCloses() {
        // With history, back calls goBack once and the activity stays open; without history the
        // activity finishes.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankSourceToastsAndDirectVideoOpensThePlayer() {
        play("")
        // A blank url is rejected at once with a toast, before any resolver runs.
        assertEquals("Invalid video source", ShadowToast.getTextOfLatestToast())
        play("https://cdn.example/live/master.m3u8?token=1")
        // A direct .m3u8 url goes straight to the player with only url and title set, and the
        // query string is kept.
        assertEquals(VideoData("https://cdn.example/live/master.m3u8?token=1", "T"), awaitPlayer())
    }

    @Test
    fun animeHostResolvesItsStreamOrToasts() {
        // BASE in the body is expected back as site.base, and the escaped slash in the script must
        // come out unescaped: BASE\/hls/master.m3u8?t=1 becomes site.base/hls/master.m3u8?t=1.
        PageServer("/vidmoly/embed-7.html" to """<script>setup({file:"BASE\/hls\/master.m3u8?t=1"})</script>""").use { site ->
            play("${site.base}/vidmoly/embed-7.html")
            val data = awaitPlayer()
            assertEquals("${site.base}/hls/master.m3u8?t=1", data.url)
            // The resolved stream carries the embed page as Referer and AnimeResolver.USER_AGENT.
            assertEquals(mapOf("Referer" to "${site.base}/vidmoly/embed-7.html", "User-Agent" to AnimeResolver.USER_AGENT), data.headers)

            play("${site.base}/vidmoly/gone.html")
            // A page the server does not have ends in the error toast, which is shown after
            // background work and so is polled for.
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Could not resolve video source" })
        }
    }

    @Test
    fun luluHostResolvesOnItsOwnThread() {
        PageServer("/lulustream/e/abc" to """<video src="BASE/v/file.mp4"></video>""").use { site ->
            play("${site.base}/lulustream/e/abc")
            // The stream url is read from the page's video tag.
            assertEquals("${site.base}/v/file.mp4", awaitPlayer().url)
        }
    }

    @Test
    fun playerPageStreamRequestOpensThePlayer() {
        val page = "https://play.zephyrflick.top/video/42"
        play(page)
        // Idling lets the posted WebView load happen before the test looks the WebView up.
        shadowOf(Looper.getMainLooper()).idle()
        val pageView = LoadedWebViews.lastLoading(page)
        // The first stream request the page makes becomes the video, with that request's headers
        // as its headers.
        shadowOf(pageView).webViewClient.shouldInterceptRequest(
            pageView, webRequest("https://cdn.example/hls/index.m3u8", mainFrame = false, headers = mapOf("Referer" to page)))
        val data = awaitPlayer()
        assertEquals("https://cdn.example/hls/index.m3u8", data.url)
        assertEquals(mapOf("Referer" to page), data.headers)
    }

    @Test
    fun vcloudFollowsItsPagesToTheFslServerOrPixeldrain() {
        // Two chains are set up. The first goes from the page's script url to the generated page
        // and its FSL link, whose body after -> is the file url. The second generated page offers
        // only a Pixeldrain link.
        PageServer(
            "/vcloud/1" to "<script>var url = 'BASE/gen/1';</script>",
            "/gen/1" to """<a href="BASE/FSLv2/dl/1">FSL</a> <a href="BASE/other">x</a>""",
            "/FSLv2/dl/1" to "->BASE/files/movie.mkv",
            "/files/movie.mkv" to "video",
            "/vcloud/2" to "<script>var url = 'BASE/gen/2';</script>",
            "/gen/2" to """<a href="https://dl.example/FSLv2/Pixeldrain/u/abc">Pixeldrain</a>"""
        ).use { site ->
            play("${site.base}/vcloud/1")
            val data = awaitPlayer()
            assertEquals("${site.base}/files/movie.mkv", data.url)
            // The file from the FSL link is played with a bare Mozilla/5.0 User-Agent and no other
            // headers.
            assertEquals(mapOf("User-Agent" to "Mozilla/5.0"), data.headers)

            play("${site.base}/vcloud/2")
            // The id after /u/ in the Pixeldrain link, abc, is moved into Pixeldrain's API
            // download url.
            assertEquals("https://pixeldrain.dev/api/file/abc?download", awaitPlayer().url)
        }
    }

    @Test
    fun hubcloudLinkFromItsScriptOpensThePlayer() {
        val page = "https://hubcloud.example/drive/xyz"
        play(page)
        shadowOf(Looper.getMainLooper()).idle()
        val pageView = LoadedWebViews.lastLoading(page)
        shadowOf(pageView).webViewClient.onPageFinished(pageView, page)
        // Finishing the page triggers evaluateJavascript. Its callback gets a JSON-quoted string,
        // and the quotes are stripped to give the url.
        shadowOf(pageView).lastEvaluatedJavascriptCallback.onReceiveValue("\"https://cdn.example/hubcloud/file.mkv\"")
        assertEquals(VideoData("https://cdn.example/hubcloud/file.mkv", "T"), awaitPlayer())

        // A page that never finishes loading still ends in the error after 12 s, its WebView gone.
        play("https://hubcloud.example/drive/stalled")
        // With no script answer, advancing 12 s fires the timeout: the error toast is shown and
        // the page's WebView is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals("Could not resolve video source", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(LoadedWebViews.lastLoading("https://hubcloud.example/drive/stalled")).wasDestroyCalled())
    }

    @Test
    fun anyOtherPageIsWatchedForAStream() {
        val page = "https://videos.example/watch/9"
        play(page)
        val pageView = LoadedWebViews.lastLoading(page)
        // A media request, here an .m3u8 on the same host, is taken as the stream with the page as
        // Referer, and the WebView is destroyed at once.
        shadowOf(pageView).webViewClient.shouldInterceptRequest(pageView, webRequest("https://videos.example/stream/playlist.m3u8"))
        val data = awaitPlayer()
        assertEquals("https://videos.example/stream/playlist.m3u8", data.url)
        assertEquals(page, data.headers!!["Referer"])
        assertTrue(shadowOf(pageView).wasDestroyCalled())
        // A later error on the finished page must not toast again; the latest toast is still the
        // progress note.
        shadowOf(pageView).webViewClient.onReceivedError(pageView, webRequest(page), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Detecting video source...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anyOtherPageEndsInOneErrorOnItsOwnFailureOrAfter25Seconds() {
        play("https://videos.example/watch/10")
        val toasts = ShadowToast.shownToastCount()
        val failing = LoadedWebViews.lastLoading("https://videos.example/watch/10")
        val client = shadowOf(failing).webViewClient
        // A subresource error changes nothing. Two main-frame errors followed by the 25 s timeout
        // still yield exactly one error toast.
        client.onReceivedError(failing, webRequest("https://ads.example/banner.js", mainFrame = false), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(toasts, ShadowToast.shownToastCount())
        client.onReceivedError(failing, webRequest("https://videos.example/watch/10"), null)
        client.onReceivedError(failing, webRequest("https://videos.example/watch/10"), null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("Could not resolve video source", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(failing).wasDestroyCalled())

        play("https://videos.example/watch/11")
        val stalled = LoadedWebViews.lastLoading("https://videos.example/watch/11")
        shadowOf(stalled).webViewClient.onPageFinished(stalled, "https://videos.example/watch/11")
        // A page that loads but never requests a stream is still detecting at 24 s and gives up at
        // 25 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24))
        assertEquals("Detecting video source...", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Could not resolve video source", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(stalled).wasDestroyCalled())
    }
}
