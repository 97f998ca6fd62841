package com.privelor.jukebox_new.data

import android.content.Context
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The last scanned track list, kept as JSON in the app's files so the screen can show it before a
 * new scan finishes.
 */
object LocalMusicCache {
    private const val FILE_NAME = "local_music_cache.json"
    private val gson = Gson()

    suspend fun save(context: Context, tracks: List<LocalTrack>) = withContext(Dispatchers.IO) {
        File(context.filesDir, FILE_NAME).writeText(gson.toJson(tracks))
    }

    /** No cache yet, or one that cannot be read, gives an empty list. */
    suspend fun load(context: Context): List<LocalTrack> = withContext(Dispatchers.IO) {
        runCatching {
            gson.fromJson(File(context.filesDir, FILE_NAME).readText(), Array<LocalTrack>::class.java).toList()
        }.getOrDefault(emptyList())
    }
}
