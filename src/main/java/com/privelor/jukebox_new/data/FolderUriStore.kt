package com.privelor.jukebox_new.data

import android.content.Context
import android.net.Uri

/**
 * The folder trees the user picked for local music, kept as URI strings.
 */
object FolderUriStore {
    private const val PREFS_NAME = "local_music_folders"
    private const val KEY_URIS = "folder_uris"

    fun load(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_URIS, null).orEmpty().toSet()

    fun add(context: Context, uri: Uri) {
        prefs(context).edit().putStringSet(KEY_URIS, load(context) + uri.toString()).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
