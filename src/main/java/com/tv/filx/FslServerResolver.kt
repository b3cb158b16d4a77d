package com.tv.filx

import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Requests an FSL server link off the UI thread, following its redirects, and reports the final
 * file URL with the headers it sent on a 2xx answer, without reading the file; else onError.
 */
class FslServerResolver(
    activity: MainActivity,
    private val fslUrl: String,
    private val onSuccess: (String, Map<String, String>) -> Unit,
    private val onError: () -> Unit
) {

    private val headers = mapOf("User-Agent" to "Mozilla/5.0")

    fun start() {
        Thread {
            val finalUrl = try {
                val request = Request.Builder().url(fslUrl).headers(headers.toHeaders()).build()
                // Closed unread: only the status and the URL after redirects are needed.
                OkHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.request.url.toString() else null
                }
            } catch (e: Exception) {
                null
            }
            if (finalUrl == null) onError() else onSuccess(finalUrl, headers)
        }.start()
    }
}
