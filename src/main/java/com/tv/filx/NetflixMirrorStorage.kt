package com.tv.filx

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the site cookie (t_hash_t) that MainActivity fetches in the app's SharedPreferences.
 */
object NetflixMirrorStorage {
    const val PREFS_NAME = "netflix_mirror"
    const val KEY_COOKIE = "t_hash_t"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveCookie(value: String) {
        prefs.edit().putString(KEY_COOKIE, value).apply()
    }
}
