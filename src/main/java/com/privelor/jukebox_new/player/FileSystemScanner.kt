package com.privelor.jukebox_new.player

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.privelor.jukebox_new.data.LocalTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the audio files under a folder tree the user picked (a document tree URI), subfolders
 * included.
 */
object FileSystemScanner {

    suspend fun scanFolder(context: Context, uri: Uri): List<LocalTrack> = withContext(Dispatchers.IO) {
        val tracks = mutableListOf<LocalTrack>()
        DocumentFile.fromTreeUri(context, uri)?.let { collectAudio(it, tracks) }
        tracks
    }

    private fun collectAudio(folder: DocumentFile, into: MutableList<LocalTrack>) {
        for (file in folder.listFiles()) {
            if (file.isDirectory) {
                collectAudio(file, into)
            } else if (file.type?.startsWith("audio/") == true) {
                val fileName = file.name ?: continue
                // A folder file has no tags read here: its name stands as the title.
                into += LocalTrack(
                    uri = file.uri.toString(),
                    title = fileName.substringBeforeLast('.'),
                    artist = null,
                    fileName = fileName,
                    size = file.length()
                )
            }
        }
    }
}
