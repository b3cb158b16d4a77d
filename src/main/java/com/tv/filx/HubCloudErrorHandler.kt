package com.tv.filx

/** Shows that the source could not be resolved, as AnimeErrorHandler does. */
class HubCloudErrorHandler(activity: MainActivity) : AnimeErrorHandler(activity)
