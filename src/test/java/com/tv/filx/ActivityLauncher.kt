package com.tv.filx

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AnimeSiteStub
import java.time.Duration

/**
 * The start command (not a test; surefire skips it by name): `mvn -q test-compile exec:exec@launch`.
 * Runs MainActivity under Robolectric, the host here, with the anime site's stand-in, so the anime
 * API answers on 127.0.0.1:8203 and RealServerTV on 127.0.0.1:7000. Standard input does the web
 * page's part: `play <json>`, `live <json>`, `back`, `quit`.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityLauncher {
    private var toastsSeen = 0

    @Test
    fun launch() {
        val site = AnimeSiteStub().apply { start() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.main_webview))
            .getJavascriptInterface("AndroidApp") as MainActivity.WebBridge
        println("started ${activity.javaClass.name}: anime API on 127.0.0.1:8203, RealServerTV on 127.0.0.1:7000")
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val command = line.trim().substringBefore(" ")
            val argument = line.trim().substringAfter(" ", "")
            when (command) {
                "play" -> { bridge.playVideo(argument); report(activity) }
                "live" -> { bridge.playLive(argument); report(activity) }
                "back" -> {
                    activity.onBackPressed()
                    println(if (activity.isFinishing) "MainActivity closed" else "went back in the page")
                }
                "quit" -> break
                "" -> {}
                else -> println("unknown: $line (play <json> | live <json> | back | quit)")
            }
        }
        controller.pause().stop().destroy()
        site.stop()
        println("bye")
    }

    /**
     * Waits up to 30 s for a started activity or a toast that is not a progress note, and prints it.
     * The main looper's clock moves on with the wait, so the resolvers' timeouts run as on a device.
     */
    private fun report(activity: MainActivity) {
        val before = toastsSeen
        var started: Intent? = null
        val done = waitUntil(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            started = shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            started != null || (toastsSeen > before && !ShadowToast.getTextOfLatestToast().endsWith("..."))
        }
        if (!done) println("nothing within 30 s")
        started?.let { startAndDescribe(it) }
    }

    private fun startAndDescribe(intent: Intent) {
        println("started ${intent.component!!.className} VIDEO_DATA=${intent.getSerializableExtra("VIDEO_DATA")}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val item = controller.get().findViewById<PlayerView>(R.id.player_view)?.player?.currentMediaItem?.localConfiguration
        if (controller.get().isFinishing || item == null) {
            println("  it closed")
        } else {
            val drm = item.drmConfiguration
            val scheme = mapOf(C.WIDEVINE_UUID to "Widevine", C.PLAYREADY_UUID to "PlayReady", C.CLEARKEY_UUID to "ClearKey")
            println("  player: uri=${item.uri} mime=${item.mimeType}")
            println("  drm: ${drm?.let { "${scheme[it.scheme]} licence=${it.licenseUri}" } ?: "none"}")
            println("  subtitles: ${item.subtitleConfigurations.map { "${it.language} ${it.label} ${it.uri}" }}")
        }
        controller.pause().stop().destroy()
    }
}
