package com.tv.filx

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches an embed page and finds its stream: the first http(s) URL of an .m3u8 or .mp4 in the
 * page or its inline scripts, with `\/` unescaped. Reports it with the headers the player needs,
 * or onError when the page fails or holds none. start() blocks: call it off the UI thread.
 */
class AnimeResolver(
    private val url: String,
    private val onResult: (String, Map<String, String>) -> Unit,
    private val onError: () -> Unit
) {

    companion object {
        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13; TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        private val STREAM = Regex("""https?://[^"'\s<>]+?\.(?:m3u8|mp4)[^"'\s<>]*""")
    }

    fun start() {
        val stream = try {
            val request = Request.Builder().url(url)
                .header("User-Agent", USER_AGENT)
                .header("Referer", url)
                .build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    STREAM.find(response.body?.string().orEmpty().replace("\\/", "/"))?.value
                } else null
            }
        } catch (e: Exception) {
            null
        }
        if (stream == null) onError()
        else onResult(stream, mapOf("Referer" to url, "User-Agent" to USER_AGENT))
    }
}
