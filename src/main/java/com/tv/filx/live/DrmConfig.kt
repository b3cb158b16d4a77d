/*
 * DRM settings: a type plus an optional license URL or ClearKey pair.
 */
package com.tv.filx.live

import java.io.Serializable

data class DrmConfig(
    val type: String,
    val licenseUrl: String? = null,
    val clearKeyPair: ClearKeyPair? = null
) : Serializable
