package com.privelor.jukebox_new.data

import android.content.Context
import com.google.gson.Gson
import com.privelor.jukebox_new.networking.models.HomeResponse
import java.io.File

/** The last Home feed, as JSON in the app's cache folder; null when none was saved. */
object HomeFeedCache {
    private const val FILE = "home_feed.json"
    private val gson = Gson()

    fun load(ctx: Context): HomeResponse? = readCache(ctx, FILE)?.let { gson.fromJson(it, HomeResponse::class.java) }

    fun save(ctx: Context, response: HomeResponse) = writeCache(ctx, FILE, gson.toJson(response))
}

// A cache that cannot be read (missing or damaged) counts as no cache.
internal fun readCache(ctx: Context, name: String): String? =
    runCatching { File(ctx.cacheDir, name).readText() }.getOrNull()

// A cache that cannot be written is skipped: the data in hand is still used.
internal fun writeCache(ctx: Context, name: String, json: String) {
    runCatching { File(ctx.cacheDir, name).writeText(json) }
}
