package com.tv.filx

/**
 * A resolver's result: opens the player on the UI thread with the found stream and its headers.
 */
open class AnimeResultHandler(
    private val activity: MainActivity,
    private val input: VideoData
) : (String, Map<String, String>) -> Unit {
    override fun invoke(url: String, headers: Map<String, String>) {
        activity.runOnUiThread { activity.openPlayer(input.copy(url = url, headers = headers)) }
    }
}
