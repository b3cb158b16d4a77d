package com.tv.filx

import android.widget.Toast

/**
 * A resolver's failure: a short toast on the UI thread that the source could not be resolved.
 */
open class AnimeErrorHandler(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            Toast.makeText(activity, "Could not resolve video source", Toast.LENGTH_SHORT).show()
        }
    }
}
