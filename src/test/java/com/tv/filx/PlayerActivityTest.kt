/*
 * Tests PlayerActivity by launching it with a VideoData under VIDEO_DATA and inspecting the Player
 * behind its PlayerView. choose opens the speed list or the audio and subtitle list through its
 * control, clicks a row in the dialog and checks that the dialog closed. The tests cover the media
 * item built from VideoData, closing on unplayable data, on-screen and remote-key controls, and
 * state kept across stop and start. The last test checks the order of the quality list.
 */
package com.tv.filx

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.tv.filx.live.ClearKeyPair
import com.tv.filx.live.DrmConfig
import com.tv.filx.live.Subtitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /** Starts the player with the intent MainActivity.openPlayer builds. */
    private fun launch(data: VideoData?): PlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        if (data != null) intent.putExtra("VIDEO_DATA", data)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    /**
     * player!! fails the test if the view has no player, as when the activity closed.
     */
    private val PlayerActivity.player: Player get() = findViewById<PlayerView>(R.id.player_view).player!!

    /** Opens an option list with [control] and clicks its row [row]; returns the list. */
    private fun choose(activity: PlayerActivity, control: Int, row: Int): LinearLayout {
        activity.findViewById<View>(control).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's content holds one LinearLayout whose children are the rows in display
        // order.
        val rows = dialog.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) } as LinearLayout
        rows.getChildAt(row).performClick()
        assertFalse(dialog.isShowing)
        return rows
    }

    @Test
    fun playsTheVideoDataWithHeadersSubtitlesDrmAndOptions() {
        // A local server lets the test see the headers the player sends.
        PageServer("/v/master.m3u8" to "#EXTM3U").use { site ->
            val subtitles = listOf(Subtitle("en", "English", "${site.base}/en.vtt"), Subtitle("hi", "Hindi", "${site.base}/hi.vtt"))
            val activity = launch(VideoData("${site.base}/v/master.m3u8", "Film", 60_000, subtitles,
                mapOf("X-Token" to "t1"), DrmConfig("clearkey", clearKeyPair = ClearKeyPair("0aff", "0bff"))))
            val item = activity.player.currentMediaItem!!.localConfiguration!!
            assertEquals("${site.base}/v/master.m3u8", item.uri.toString())
            assertEquals(C.CLEARKEY_UUID, item.drmConfiguration!!.scheme)
            assertEquals(listOf("English", "Hindi"), item.subtitleConfigurations.map { it.label })
            assertEquals(60_000, activity.player.currentPosition)
            // The custom header must reach the server on the player's own requests.
            assertTrue(waitUntil { site.requests.any { it.getFirst("X-Token") == "t1" } })

            // Row 4 of the speed list is 1.5x, and picking it also updates the speed label.
            choose(activity, R.id.speed_control, 4)
            assertEquals(1.5f, activity.player.playbackParameters.speed)
            assertEquals("1.5x", activity.findViewById<TextView>(R.id.current_speed_text).text.toString())
            // Row 0 turns text off and the subtitles follow in order, so row 2 selects Hindi and
            // marks only that row as selected.
            val rows = choose(activity, R.id.audio_subtitle_control, 2)
            assertEquals(listOf("hi"), activity.player.trackSelectionParameters.preferredTextLanguages)
            assertTrue(rows.getChildAt(2).isSelected)
            assertFalse(rows.getChildAt(0).isSelected)
            choose(activity, R.id.audio_subtitle_control, 0)
            assertTrue(C.TRACK_TYPE_TEXT in activity.player.trackSelectionParameters.disabledTrackTypes)
        }
    }

    @Test
    fun closesWithoutAPlayableVideoData() {
        assertTrue(launch(null).isFinishing)
        assertTrue(launch(VideoData(" ", "Film")).isFinishing)
    }

    @Test
    fun buttonsAndKeysPlayPauseAndSeekAndFlashTheirButtons() {
        // From 30 000 ms, forward adds 10 000 and each of the two rewind keys below removes 10
        // 000: 30 000, then 40 000, then 20 000.
        val activity = launch(VideoData("http://127.0.0.1:9/v.mp4", "Film", 30_000))
        val player = activity.player
        val icon = activity.findViewById<ImageView>(R.id.play_pause_icon)
        // Playback starts at once, so the icon first shows pause.
        assertEquals(R.drawable.ic_pause, shadowOf(icon.drawable).createdFromResId)

        activity.findViewById<View>(R.id.btn_play_pause).performClick()
        assertFalse(player.playWhenReady)
        assertEquals(R.drawable.ic_play, shadowOf(icon.drawable).createdFromResId)
        // On-screen clicks flash the center buttons, while key presses flash the state buttons
        // checked below.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_play_pause_center).visibility)
        activity.findViewById<View>(R.id.btn_forward).performClick()
        assertEquals(40_000, player.currentPosition)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_forward_center).visibility)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(player.playWhenReady)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_play_pause_state).visibility)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND))
        assertEquals(20_000, player.currentPosition)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_rewind_state).visibility)
    }

    @Test
    fun returningToThePlayerBuildsItAgainWhereItStood() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("VIDEO_DATA", VideoData("http://127.0.0.1:9/v.mp4", "Film", 30_000))
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.btn_forward).performClick()
        choose(activity, R.id.speed_control, 4)
        choose(activity, R.id.audio_subtitle_control, 0)
        val first = activity.player
        // Stopping and starting builds a new player that restores position 40 000, speed 1.5 and
        // subtitles off, and resumes playing.
        controller.pause().stop().start().resume()
        assertNotSame(first, activity.player)
        assertEquals(40_000, activity.player.currentPosition)
        assertEquals(1.5f, activity.player.playbackParameters.speed)
        assertTrue(C.TRACK_TYPE_TEXT in activity.player.trackSelectionParameters.disabledTrackTypes)
        assertTrue(activity.player.playWhenReady)
    }

    @Test
    fun qualityListPutsHigherResolutionsFirstAndUnnumberedLabelsLast() {
        val tracks = listOf(Triple("720p", "0", "1"), Triple("Auto", "", ""), Triple("1080p", "0", "0"), Triple("480p", "1", "0"))
        // The expected order follows the number in each label, highest first, with Auto, which has
        // no number, placed last.
        assertEquals(listOf("1080p", "720p", "480p", "Auto"), tracks.sortedWith(ResolutionDescendingComparator()).map { it.first })
    }
}
