package com.tv.filx

/**
 * Resolves the lulu hosts' embed pages as AnimeResolver does. MainActivity calls start() on the
 * UI thread, so the work runs on a thread of its own.
 */
class LuluResolver(
    url: String,
    onResult: (String, Map<String, String>) -> Unit,
    onError: () -> Unit
) {
    private val resolver = AnimeResolver(url, onResult, onError)

    fun start() {
        Thread { resolver.start() }.start()
    }
}
