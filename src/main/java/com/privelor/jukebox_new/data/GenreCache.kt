package com.privelor.jukebox_new.data

import android.content.Context
import com.google.gson.Gson
import com.privelor.jukebox_new.networking.models.GenreItem

/** The last genre list, as JSON in the app's cache folder; null when none was saved. */
object GenreCache {
    private const val FILE = "genres.json"
    private val gson = Gson()

    fun load(ctx: Context): List<GenreItem>? =
        readCache(ctx, FILE)?.let { gson.fromJson(it, Array<GenreItem>::class.java)?.toList() }

    fun save(ctx: Context, genres: List<GenreItem>) = writeCache(ctx, FILE, gson.toJson(genres))
}
