/*
 * One subtitle track: its language, display label and file URL.
 */
package com.tv.filx.live

import java.io.Serializable

data class Subtitle(
    val language: String,
    val label: String,
    val url: String
) : Serializable
