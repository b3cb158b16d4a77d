package com.tv.filx

/** Shows that the source could not be resolved, as AnimeErrorHandler does. */
class PlayerPageErrorHandler(activity: MainActivity) : AnimeErrorHandler(activity)
