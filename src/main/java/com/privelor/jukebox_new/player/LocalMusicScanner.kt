/*
 * Queries the shared external audio collection on the IO dispatcher for rows flagged as music,
 * sorted by title. It turns each row into a LocalTrack whose URI is that row's content URI. When
 * the query gives no cursor, the result is an empty list.
 */
package com.privelor.jukebox_new.player

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import com.privelor.jukebox_new.data.LocalTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device's music from the media library through the content resolver.
 */
object LocalMusicScanner {

    suspend fun scan(context: Context): List<LocalTrack> = withContext(Dispatchers.IO) {
        // Each track URI is built by appending the row's _ID to this same collection URI.
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE
        )
        val tracks = mutableListOf<LocalTrack>()
        // Only music: ringtones, alarms and recordings are left out. A null cursor gives no tracks.
        context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            "${MediaStore.Audio.Media.TITLE} ASC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            // This lookup and the other column lookups throw when a column is absent, so the whole
            // scan fails instead of returning partial tracks.
            val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            while (cursor.moveToNext()) {
                // A null display name becomes an empty string. A missing title then falls back to
                // the name without its extension, so "song.mp3" gives "song".
                val fileName = cursor.getString(nameColumn).orEmpty()
                tracks += LocalTrack(
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(idColumn)).toString(),
                    title = cursor.getString(titleColumn) ?: fileName.substringBeforeLast('.'),
                    // The library writes "<unknown>" when a file has no artist tag.
                    artist = cursor.getString(artistColumn)?.takeUnless { it == MediaStore.UNKNOWN_STRING },
                    fileName = fileName,
                    size = cursor.getLong(sizeColumn)
                )
            }
        }
        // The cursor has already been closed by use when the list is returned.
        tracks
    }
}
