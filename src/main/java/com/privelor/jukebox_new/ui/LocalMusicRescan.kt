/*
 * Rebuilds the local track list in one pass. It scans the media library, then each saved folder in
 * turn, then deduplicates, caches and publishes the result into the two Compose states the screen
 * reads.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.privelor.jukebox_new.data.FolderUriStore
import com.privelor.jukebox_new.data.LocalMusicCache
import com.privelor.jukebox_new.data.LocalTrack
import com.privelor.jukebox_new.player.FileSystemScanner
import com.privelor.jukebox_new.player.LocalMusicScanner
import kotlinx.coroutines.CoroutineScope

/**
 * Scans the media library and the saved folders, merges the results, caches them and publishes them.
 */
internal class LocalMusicRescan(
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val tracks: MutableState<List<LocalTrack>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Set before any scanning, so the screen shows progress for the whole pass.
        isLoading.value = true
        val allScanned = LocalMusicScanner.scan(context)
        val persistedFolders = FolderUriStore.load(context)
        val folderTracks = mutableListOf<LocalTrack>()
        persistedFolders.forEach { uriString ->
            // A folder that fails to scan contributes no tracks.
            runCatching { FileSystemScanner.scanFolder(context, Uri.parse(uriString)) }
                .onSuccess { folderTracks.addAll(it) }
        }
        // Library tracks go first, so when a file is found in both sources, the library copy is
        // the one kept.
        val merged = deduplicateTracks(allScanned, folderTracks)
        // Saved before publishing, so a later visit first shows this same list.
        LocalMusicCache.save(context, merged)
        tracks.value = merged
        isLoading.value = false
    }
}
