package com.tv.filx

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Callback of MainActivity.callBackend: logs the backend's answer or the failure.
 */
class BackendCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("Backend", "Backend call failed: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { Log.i("Backend", "Backend response: ${it.code} ${it.body?.string()}") }
    }
}
