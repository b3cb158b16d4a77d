package com.tv.filx

/** Opens the player with the stream that PlayerPageExtractor found, as AnimeResultHandler does. */
class PlayerPageResultHandler(activity: MainActivity, input: VideoData) : AnimeResultHandler(activity, input)
