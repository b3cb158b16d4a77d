package com.tv.filx

/** Opens the player with the stream that WebViewExtractor found, as AnimeResultHandler does. */
class WebViewResultHandler(activity: MainActivity, input: VideoData) : AnimeResultHandler(activity, input)
