/*
 * Plays a stream handed in the launching Intent as a serialized LiveData, using an ExoPlayer that
 * sends custom request headers and can fall back to other decoders. initializePlayer reads that
 * extra and sends embed items to PlayerPageExtractor, which starts a fresh instance of this
 * activity with the resolved URL, headers and type "live". Any other item must start with "http",
 * or the activity finishes. The player is built in onCreate, released in onStop and rebuilt in
 * onStart only after one build has succeeded, and media keys reach the player view first.
 */
package com.tv.filx.live

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.tv.filx.PlayerPageExtractor
import com.tv.filx.R
import com.tv.filx.live.LiveMediaItems.buildMediaItem

class livepActivity : AppCompatActivity() {

    /**
     * Null before the first build, after onStop, and whenever initializePlayer returned early, so
     * every use goes through a safe call.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    /**
     * Assigned only after the LiveData and URL checks pass, so isInitialized in onStart means a
     * player was built at least once; embed and rejected items never set it.
     */
    private lateinit var trackSelector: DefaultTrackSelector

    companion object {
        private const val TAG = "livepActivity"
        const val EXTRA_VIDEO_DATA = "VIDEO_DATA"
        const val EXTRA_EMBED_URL = "EMBED_URL"
        const val EXTRA_EMBED_TITLE = "EMBED_TITLE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is shown, since live playback gets no user
        // input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_liveplayer)
        playerView = findViewById(R.id.player_view)
        // On first launch onStart runs next, finds player non-null and skips a second build.
        initializePlayer()
    }

    override fun onStart() {
        super.onStart()
        // Builds again the player that onStop released, once the activity is visible again.
        if (player == null && ::trackSelector.isInitialized) initializePlayer()
    }

    override fun onStop() {
        super.onStop()
        // Frees the decoders and network connections once the activity is no longer visible;
        // onStart builds a new player.
        releasePlayer()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The player view handles media keys such as play/pause first, and only events it doesn't
        // consume reach the default dispatch.
        return if (playerView.dispatchMediaKeyEvent(event)) true
        else super.dispatchKeyEvent(event)
    }

    // ── Initialize ────────────────────────────────────────────────────────────
    private fun initializePlayer() {
        // A missing extra and a value of another type both end up null here, and both finish the
        // activity.
        val liveData = intent.getSerializableExtra(EXTRA_VIDEO_DATA) as? LiveData

        if (liveData == null) {
            Log.e(TAG, "❌ No LiveData received")
            finish(); return
        }

        logDivider()
        Log.d(TAG, "📹 INITIALIZING PLAYER")
        Log.d(TAG, "  Title  : ${liveData.title}")
        Log.d(TAG, "  URL    : ${liveData.url}")
        Log.d(TAG, "  Type   : ${liveData.type}")
        Log.d(TAG, "  Headers: ${liveData.headers}")
        Log.d(TAG, "  DRM    : ${liveData.drmConfig?.type ?: "none"}")
        logDivider()

        // Compared case-insensitively, so "Embed" or "EMBED" also takes the extractor path.
        if (liveData.type.equals("embed", ignoreCase = true)) {
            Log.d(TAG, "🔗 Embed stream → launching PlayerPageExtractor")
            launchPlayerPageExtractor(liveData)
            return
        }

        // Validate URL — must be a real stream URL
        if (!liveData.url.startsWith("http", ignoreCase = true)) {
            Log.e(TAG, "❌ Invalid URL (must start with http/https): ${liveData.url}")
            finish(); return
        }

        // Keeps audio enabled with no language preference and lets bitrate adapt instead of being
        // forced to the highest. Switches between audio tracks with different channel counts stay
        // allowed.
        trackSelector = DefaultTrackSelector(this).apply {
            setParameters(buildUponParameters()
                .setRendererDisabled(C.TRACK_TYPE_AUDIO, false)
                .setPreferredAudioLanguage(null)
                .setForceHighestSupportedBitrate(false)
                .setAllowAudioMixedChannelCountAdaptiveness(true))
        }

        // Decoder fallback tries another decoder when the first one fails to initialise. Extension
        // renderers are preferred over platform ones when present.
        val renderersFactory = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        // ── HTTP data source with custom headers ──────────────────────────────
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 Chrome/91.0 Mobile Safari/537.36")
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)

        // Apply custom request headers (Referer, Origin, etc.)
        liveData.headers?.takeIf { it.isNotEmpty() }?.let { headers ->
            Log.d(TAG, "🌐 Setting request headers: $headers")
            // Default request properties go on every request this factory makes, manifests and
            // segments alike, and only when headers are non-null and non-empty.
            httpDataSourceFactory.setDefaultRequestProperties(headers)
        }

        // The media source factory picks the stream format from the MediaItem, and all loading
        // goes through the HTTP factory above, so the user agent and headers always apply.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(httpDataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // The true flag makes the player manage audio focus, pausing when another app
                // takes it.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true
                )
                // playerListener is a property initialized when the activity is constructed, so it
                // exists before onCreate runs this.
                addListener(playerListener)
            }

        playerView.player = player

        // Built from liveData by LiveMediaItems.buildMediaItem.
        val mediaItem = buildMediaItem(liveData)
        Log.d(TAG, "▶ Setting media item and preparing…")
        // prepare starts loading, and playWhenReady = true begins playback as soon as the state
        // reaches READY.
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
    }

    // ── Listener ──────────────────────────────────────────────────────────────
    private val playerListener = object : Player.Listener {

        // Only logs; no state change alters the activity or the player.
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> Log.d(TAG, "⏳ State: BUFFERING")
                Player.STATE_READY    -> Log.d(TAG, "✅ State: READY — playback started!")
                Player.STATE_ENDED    -> Log.d(TAG, "⏹ State: ENDED")
                Player.STATE_IDLE     -> Log.d(TAG, "⏹ State: IDLE")
            }
        }

        // Errors are only logged: the player is left idle and the activity stays open with no
        // retry.
        override fun onPlayerError(error: PlaybackException) {
            logDivider()
            Log.e(TAG, "❌ PLAYBACK ERROR")
            Log.e(TAG, "  Message   : ${error.message}")
            Log.e(TAG, "  Error code: ${error.errorCode}")
            Log.e(TAG, "  Cause     : ${error.cause?.javaClass?.simpleName}")

            when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                    Log.e(TAG, "⚠️ NETWORK_ERROR — check connectivity / URL / headers")
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                    Log.e(TAG, "⚠️ BAD_HTTP_STATUS — server returned error (401/403/404?)")
                PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED ->
                    Log.e(TAG, "⚠️ DRM_PROVISIONING_FAILED — device Widevine provisioning issue")
                PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR ->
                    Log.e(TAG, "⚠️ DRM_CONTENT_ERROR — stream may need different DRM UUID or keys")
                PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED ->
                    Log.e(TAG, "⚠️ DRM_LICENSE_ACQUISITION_FAILED — license URL or headers might be wrong")
            }

            // Checked apart from the error-code switch because this case is recognised by the
            // cause's class, not by a code.
            if (error.cause is UnrecognizedInputFormatException) {
                Log.e(TAG, "⚠️ UNRECOGNIZED_FORMAT — URL is not a supported video stream")
            }
            logDivider()
        }
    }

    private fun launchPlayerPageExtractor(liveData: LiveData) {
        try {
            // The extractor finds the page's stream, which then plays in a new livepActivity.
            val appContext = applicationContext
            // The first callback gets the resolved URL and headers, and the second runs when
            // nothing is found. The application context is used because this activity finishes
            // right away, and FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
            // non-activity context. Setting type "live" keeps the new instance from routing back
            // here.
            PlayerPageExtractor(appContext, liveData.url, { url, headers ->
                appContext.startActivity(Intent(appContext, livepActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_VIDEO_DATA, liveData.copy(url = url, headers = headers, type = "live")))
            }, {
                Log.e(TAG, "❌ PlayerPageExtractor found no stream in ${liveData.url}")
            }).start()
        } catch (e: Exception) {
            // Anything thrown while building or starting the extractor is only logged.
            Log.e(TAG, "❌ Failed to start PlayerPageExtractor: ${e.message}")
        }
        // Runs whether or not the extractor started, so this activity never stays on the back
        // stack.
        finish()
    }

    /**
     * Nulling the field lets onStart detect a released player and rebuild it, and makes a second
     * release harmless.
     */
    private fun releasePlayer() {
        Log.d(TAG, "🛑 Releasing player")
        player?.release()
        player = null
    }

    /**
     * Prints a line of 60 "=" characters to frame the log blocks.
     */
    private fun logDivider() = Log.d(TAG, "=".repeat(60))
}
