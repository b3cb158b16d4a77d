/*
 * Serializable playback bundle: URL, title, start position (default 0), plus optional subtitles,
 * headers and DRM settings from the live package.
 */
package com.tv.filx

import java.io.Serializable

data class VideoData(
    val url: String,
    val title: String,
    val startPosition: Long = 0,
    val subtitles: List<com.tv.filx.live.Subtitle>? = null,
    val headers: Map<String, String>? = null,
    val drmConfig: com.tv.filx.live.DrmConfig? = null
) : Serializable
