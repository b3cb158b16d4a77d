/*
 * Describes one playable stream: URL, title, start offset, optional subtitles, request headers and
 * DRM.
 */
package com.tv.filx.live

import java.io.Serializable

data class LiveData(
    val url: String,
    val title: String,
    val startPosition: Long = 0L,
    val subtitles: List<Subtitle>? = null,
    val headers: Map<String, String>? = null,
    val drmConfig: DrmConfig? = null,
    val type: String = "live"
) : Serializable
