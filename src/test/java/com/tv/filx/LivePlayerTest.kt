/*
 * Drives livepActivity under Robolectric, with LoadedWebViews as the WebView shadow. launch builds
 * the intent as WebBridge.playLive does: Gson turns the page's JSON into a LiveData, which goes
 * under VIDEO_DATA. item reads the MediaItem the activity gave to its PlayerView's player. The
 * tests cover how headers, DRM and subtitles are mapped, the player being rebuilt after stop and
 * start, closing on bad input, and the embed path. On that path a background page is watched for a
 * stream request, and the stream then relaunches the activity.
 */
package com.tv.filx

import android.content.Intent
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.tv.filx.live.ClearKeyPair
import com.tv.filx.live.LiveData
import com.tv.filx.live.livepActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViews::class])
class LivePlayerTest {

    /** Starts livepActivity with the intent WebBridge.playLive builds from the page's JSON. */
    private fun launch(json: String?): livepActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), livepActivity::class.java)
        // A null json leaves the extra out entirely, which is the no-data case in
        // closesWithoutDataOrWithANonHttpUrl.
        if (json != null) intent.putExtra("VIDEO_DATA", Gson().fromJson(json, LiveData::class.java))
        return Robolectric.buildActivity(livepActivity::class.java, intent).setup().get()
    }

    private fun item(json: String): MediaItem.LocalConfiguration =
        launch(json).findViewById<PlayerView>(R.id.player_view).player!!.currentMediaItem!!.localConfiguration!!

    @Test
    fun playsALiveStreamWithHeadersWidevineAndSubtitles() {
        val item = item("""{"url":"https://live.example/ch1/manifest.mpd","title":"Ch 1","headers":{"Referer":"https://live.example/"},
            "drmConfig":{"type":"Widevine","licenseUrl":"https://lic.example/wv"},
            "subtitles":[{"language":"en","label":"English","url":"https://live.example/en.vtt"},{"language":"fr","label":"French","url":"https://live.example/fr.vtt"}]}""")
        // The .mpd url is expected to map to the DASH MIME type.
        assertEquals(MimeTypes.APPLICATION_MPD, item.mimeType)
        val drm = item.drmConfiguration!!
        assertEquals(C.WIDEVINE_UUID, drm.scheme)
        assertEquals("https://lic.example/wv", drm.licenseUri.toString())
        // The stream's own headers are also expected on licence requests.
        assertEquals(mapOf("Referer" to "https://live.example/"), drm.licenseRequestHeaders)
        assertEquals(listOf("en", "fr"), item.subtitleConfigurations.map { it.language })
    }

    @Test
    fun drmRulesForClearKeyAndPlayReady() {
        val kid = "00112233445566778899aabbccddeeff"
        val key = "ffeeddccbbaa99887766554433221100"
        val clearKey = item("""{"url":"https://live.example/a.m3u8","title":"A","drmConfig":{"type":"clearkey","clearKeyPair":{"kid":"$kid","key":"$key"}}}""")
        // Converts hex to unpadded base64url, the encoding ClearKey's JSON key format uses for kid
        // and k. Each pair of hex digits is one byte, so 32 digits give 16 bytes and 22 base64
        // characters.
        val b64 = { hex: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }
        assertEquals(C.CLEARKEY_UUID, clearKey.drmConfiguration!!.scheme)
        val licence = clearKey.drmConfiguration!!.licenseUri.toString()
        // ClearKey needs no licence server: the key set is carried inline as a data: URI that
        // holds the JSON.
        assertTrue(licence, licence.startsWith("data:application/json,") && "\"kid\":\"${b64(kid)}\"" in licence && "\"k\":\"${b64(key)}\"" in licence)

        // PlayReady without a licenseUrl yields no DRM configuration at all rather than one that
        // fails later.
        assertNull(item("""{"url":"https://live.example/b.mpd","title":"B","drmConfig":{"type":"PlayReady"}}""").drmConfiguration)
    }

    @Test
    fun returningToTheLivePlayerBuildsANewPlayer() {
        val intent = Intent(RuntimeEnvironment.getApplication(), livepActivity::class.java)
            .putExtra("VIDEO_DATA", LiveData("https://live.example/c.m3u8", "C"))
        val controller = Robolectric.buildActivity(livepActivity::class.java, intent).setup()
        val view = controller.get().findViewById<PlayerView>(R.id.player_view)
        val first = view.player
        // Stopping and starting must release the old player and build a new one for the same
        // stream.
        controller.pause().stop().start().resume()
        assertNotSame(first, view.player)
        assertEquals("https://live.example/c.m3u8", view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun closesWithoutDataOrWithANonHttpUrl() {
        assertTrue(launch(null).isFinishing)
        // An rtmp url is refused; the activity closes just as it does with no data.
        assertTrue(launch("""{"url":"rtmp://live.example/ch1","title":"R"}""").isFinishing)
    }

    @Test
    fun embedStreamIsFoundAndPlayed() {
        val embed = "https://embed.example/channel/7"
        val activity = launch("""{"url":"$embed","title":"E","type":"embed"}""")
        // An embed url is not played directly: the activity finishes and loads the page in a
        // background WebView to look for a stream.
        assertTrue(activity.isFinishing)
        // Idling runs the posted work, so the embed page's WebView exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val page = LoadedWebViews.lastLoading(embed)
        // Simulates the page requesting an HLS playlist. That request's headers are expected to
        // travel with the stream that is found.
        shadowOf(page).webViewClient.shouldInterceptRequest(page,
            webRequest("https://cdn.example/live/7/index.m3u8", mainFrame = false, headers = mapOf("Origin" to "https://embed.example")))
        shadowOf(Looper.getMainLooper()).idle()

        // The stream relaunches livepActivity from the application context, keeping the original
        // title and the intercepted Origin header.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(livepActivity::class.java.name, next.component!!.className)
        assertEquals(LiveData("https://cdn.example/live/7/index.m3u8", "E", headers = mapOf("Origin" to "https://embed.example")),
            next.getSerializableExtra("VIDEO_DATA"))
    }

    @Test
    fun clearKeyPairParsesOnlyKidColonKey() {
        // Whitespace around both parts is trimmed. Exactly one colon is required, so two colons or
        // none throw IllegalArgumentException.
        assertEquals(ClearKeyPair("abc", "def"), ClearKeyPair.fromColonFormat(" abc : def "))
        assertThrows(IllegalArgumentException::class.java) { ClearKeyPair.fromColonFormat("a:b:c") }
        assertThrows(IllegalArgumentException::class.java) { ClearKeyPair.fromColonFormat("abcdef") }
    }
}
