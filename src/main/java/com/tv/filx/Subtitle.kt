/*
 * Serializable value holding a subtitle's language, label and URL; equality compares all three.
 */
package com.tv.filx

import java.io.Serializable

data class Subtitle(
    val language: String,
    val label: String,
    val url: String
) : Serializable
