package com.tv.filx.live

import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

/**
 * Builds the MediaItem of a stream by the rules both players share: MIME type from the URL, DRM
 * (PlayReady, Widevine, ClearKey) and subtitles.
 */
object LiveMediaItems {

    private const val TAG = "LiveMediaItems"

    // ── Build MediaItem ───────────────────────────────────────────────────────
    fun buildMediaItem(liveData: LiveData): MediaItem {
        val mediaItemBuilder = MediaItem.Builder().setUri(liveData.url)

        // Set correct MIME type — helps ExoPlayer pick the right extractor
        inferMimeType(liveData.url)?.let {
            mediaItemBuilder.setMimeType(it)
            Log.d(TAG, "🎯 MIME type: $it")
        }

        // ── DRM (PlayReady / Widevine / ClearKey) ─────────────────────────────
        liveData.drmConfig?.let { drm ->
            Log.d(TAG, "🔐 DRM type: ${drm.type}")
            // Kotlin's lowercase() is locale-independent, so "PlayReady" and "PLAYREADY" both
            // match.
            when (drm.type.lowercase()) {

                "playready" -> {
                    // A blank or missing licenseUrl leaves the item without DRM, so playback
                    // proceeds and fails later if the stream is encrypted.
                    if (!drm.licenseUrl.isNullOrBlank()) {
                        Log.d(TAG, "🔐 PlayReady license: ${drm.licenseUrl}")
                        // License requests reuse the stream's request headers. A null map becomes
                        // empty.
                        mediaItemBuilder.setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(C.PLAYREADY_UUID)
                                .setLicenseUri(drm.licenseUrl)
                                .setLicenseRequestHeaders(liveData.headers ?: emptyMap())
                                .build()
                        )
                    } else {
                        Log.w(TAG, "⚠️ PlayReady DRM configured but no licenseUrl provided")
                    }
                }

                "widevine" -> {
                    if (!drm.licenseUrl.isNullOrBlank()) {
                        Log.d(TAG, "🔐 Widevine license: ${drm.licenseUrl}")
                        mediaItemBuilder.setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                .setLicenseUri(drm.licenseUrl)
                                .setLicenseRequestHeaders(liveData.headers ?: emptyMap())
                                .build()
                        )
                    } else {
                        Log.w(TAG, "⚠️ Widevine DRM configured but no licenseUrl provided")
                    }
                }

                "clearkey" -> {
                    // Without a key pair only a warning is logged, and the item is built with no
                    // DRM configuration.
                    drm.clearKeyPair?.let { keyPair ->
                        Log.d(TAG, "🔑 ClearKey kid=${keyPair.kid}")
                        val kidB64 = hexToBase64Url(keyPair.kid)
                        val keyB64 = hexToBase64Url(keyPair.key)
                        // The key JSON is inlined as a data: URI, so no license request goes over
                        // the network.
                        mediaItemBuilder.setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID)
                                .setLicenseUri("data:application/json," + buildClearKeyJson(kidB64, keyB64))
                                .build()
                        )
                    } ?: Log.w(TAG, "⚠️ ClearKey DRM configured but no key pair provided")
                }

                else -> {
                    Log.w(TAG, "⚠️ Unknown DRM type: ${drm.type}")
                }
            }
        }

        // ── Subtitles ─────────────────────────────────────────────────────────
        liveData.subtitles?.takeIf { it.isNotEmpty() }?.let { subs ->
            mediaItemBuilder.setSubtitleConfigurations(
                subs.map { sub ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub.url))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(sub.language)
                        .setLabel(sub.label)
                        .build()
                }
            )
            Log.d(TAG, "📝 ${subs.size} subtitle track(s) added")
        }

        return mediaItemBuilder.build()
    }

    /** Guess MIME type from the stream URL so ExoPlayer doesn't have to sniff */
    private fun inferMimeType(url: String): String? {
        val lower = url.lowercase()
        // Checks use contains, not endsWith, so query strings and paths count. Order matters:
        // "x.m3u8?seg.ts" matches HLS before the ".ts" rule. Any URL containing "cenc" anywhere is
        // treated as DASH.
        return when {
            lower.contains(".m3u8")                        -> MimeTypes.APPLICATION_M3U8
            lower.contains(".mpd") || lower.contains("cenc") -> MimeTypes.APPLICATION_MPD
            lower.contains(".mp4")                         -> MimeTypes.VIDEO_MP4
            lower.contains(".ts")                          -> MimeTypes.VIDEO_MP2T
            else                                           -> null  // let ExoPlayer auto-detect
        }
    }

    private fun buildClearKeyJson(kid: String, key: String): String {
        val kidB64 = hexToBase64Url(kid)
        val keyB64 = hexToBase64Url(key)
        return """{"keys":[{"kty":"oct","k":"$keyB64","kid":"$kidB64"}],"type":"temporary"}"""
    }

    /**
     * Convert a hex string to Base64-URL encoded format without padding.
     * If the input is already in Base64 format (not hex), just clean it.
     */
    private fun hexToBase64Url(input: String): String {
        // Input made only of hex digits is always read as hex, even if it was meant as Base64.
        // Empty input fails the "+" match and comes back unchanged from the else branch. An
        // odd-length hex string's last chunk is a single digit, so "abc" gives the bytes 0xab,
        // 0x0c.
        if (input.matches(Regex("[0-9a-fA-F]+"))) {
            // It's a hex string - convert to bytes then Base64Url
            val bytes = input.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // Worked case: "0aff" gives the bytes 0x0a 0xff, which encode to "Cv8". A 32-digit kid
            // (16 bytes) becomes 22 characters with no padding.
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } else {
            // Already Base64 format - just clean it
            return input.trimEnd('=').replace('+', '-').replace('/', '_')
        }
    }
}
