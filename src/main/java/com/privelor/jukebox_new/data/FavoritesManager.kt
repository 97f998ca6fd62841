package com.privelor.jukebox_new.data

import android.content.Context
import android.content.SharedPreferences
import com.privelor.jukebox_new.FirebaseFavorites
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The stations marked on their cards, kept on the device (SharedPreferences) as a set of station
 * keys. Works in memory until [init] is called.
 */
object FavoritesManager {
    private const val PREFS = "favorites"
    private const val KEY_SET = "favorite_keys"

    private var prefs: SharedPreferences? = null
    private val _favorites = MutableStateFlow<Set<String>>(emptySet())
    val favorites: StateFlow<Set<String>> = _favorites

    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _favorites.value = p.getStringSet(KEY_SET, emptySet()).orEmpty().toSet()
    }

    // The same key the user's favourites are saved under.
    fun stationKey(station: Station): String = FirebaseFavorites.getShaKey(station)

    fun toggleFavorite(key: String) {
        val updated = _favorites.value.let { if (key in it) it - key else it + key }
        _favorites.value = updated
        prefs?.edit()?.putStringSet(KEY_SET, updated)?.apply()
    }
}
