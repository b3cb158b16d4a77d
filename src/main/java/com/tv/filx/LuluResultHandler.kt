package com.tv.filx

/** Opens the player with the stream that LuluResolver found, as AnimeResultHandler does. */
class LuluResultHandler(activity: MainActivity, input: VideoData) : AnimeResultHandler(activity, input)
