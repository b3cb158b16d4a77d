package com.tv.filx

/**
 * VCloudResolver's result for a hubcloud page: opens the player on the UI thread with the link.
 */
class HubCloudResultHandler(
    private val activity: MainActivity,
    private val input: VideoData
) : (String) -> Unit {
    override fun invoke(url: String) {
        activity.runOnUiThread { activity.openPlayer(input.copy(url = url)) }
    }
}
