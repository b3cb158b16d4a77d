package com.tv.filx

/** Shows that the source could not be resolved, as AnimeErrorHandler does. */
class WebViewErrorHandler(activity: MainActivity) : AnimeErrorHandler(activity)
