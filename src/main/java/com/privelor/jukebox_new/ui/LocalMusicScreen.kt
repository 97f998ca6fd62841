/*
 * Lists the device's audio tracks and plays a tapped one through LocalPlaybackController. On entry
 * the cached list is shown and the audio permission is requested; each grant starts a
 * LocalMusicRescan, which writes into the same two states this screen reads. Adding a folder saves
 * its URI and then requests the permission again, so the new folder is scanned the same way, and
 * the Rescan button takes that path too. deduplicateTracks merges the two sources for the rescan.
 */
package com.privelor.jukebox_new.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.data.FolderUriStore
import com.privelor.jukebox_new.data.LocalMusicCache
import com.privelor.jukebox_new.data.LocalTrack
import com.privelor.jukebox_new.player.LocalPlaybackController
import kotlinx.coroutines.launch

/**
 * The device's own music: the media library and the folders the user picked. The cached list is
 * shown first; a scan runs each time the audio permission is granted.
 */
@Composable
fun LocalMusicScreen(player: Player?, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated properties, because LocalMusicRescan
    // receives and writes these same objects.
    val isLoading = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf<List<LocalTrack>>(emptyList()) }
    var permissionDenied by remember { mutableStateOf(false) }
    // Android 13 and later grant audio through READ_MEDIA_AUDIO; earlier versions use the general
    // storage read permission.
    val audioPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    // An already granted permission answers at once, so this is also the rescan.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        // A denial only sets the flag, so the list keeps whatever the cache held.
        if (granted) {
            // Runs in the composition's scope, so leaving the screen cancels a scan in progress.
            scope.launch { LocalMusicRescan(context, isLoading, tracks)(this) }
        }
    }
    // The picker returns null when the user backs out, and then nothing changes.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Keeps read access to the folder for later scans, after a restart too.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Stored before the permission request, so the rescan it triggers already includes
            // this folder.
            FolderUriStore.add(context, uri)
            permissionLauncher.launch(audioPermission)
        }
    }

    // Runs once per entry into composition: the cache first, so the list appears at once, then the
    // permission request that leads to the fresh scan.
    LaunchedEffect(Unit) {
        tracks.value = LocalMusicCache.load(context)
        permissionLauncher.launch(audioPermission)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colors.background)
        .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Local music", style = MaterialTheme.typography.h5, modifier = Modifier.weight(1f))
            // null opens the picker without a starting folder.
            IconButton(onClick = { folderPicker.launch(null) }) {
                Icon(imageVector = Icons.Outlined.CreateNewFolder, contentDescription = "Add folder")
            }
            // Rescan goes through the permission request rather than calling the rescan directly,
            // so a revoked permission is caught and asked for again.
            IconButton(onClick = { permissionLauncher.launch(audioPermission) }) {
                Icon(imageVector = Icons.Default.Refresh, contentDescription = "Rescan")
            }
        }

        if (isLoading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The message shows only when the list is empty and no scan is running. permissionDenied
        // chooses between asking for access and "No music found."
        if (tracks.value.isEmpty() && !isLoading.value) {
            Text(
                text = if (permissionDenied) "Allow access to audio files to list your music." else "No music found.",
                style = MaterialTheme.typography.body2,
                modifier = Modifier.padding(16.dp)
            )
        }

        // The bottom content padding of bottomBarClearance adds that much scrollable space after
        // the last row.
        LazyColumn(modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = HomeUiDefaults.bottomBarClearance),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A tap hands the controller the whole current list and the tapped index, not the
            // single track: tapping the third row passes index 2.
            itemsIndexed(tracks.value) { index, track ->
                Surface(modifier = Modifier
                    .fillMaxWidth()
                    .clickable { LocalPlaybackController.start(player, tracks.value, index) },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colors.surface
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Decorative, so it has no content description.
                        Icon(imageVector = Icons.Default.MusicNote, contentDescription = null)
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            // Title and artist are each held to one ellipsized line, so every row
                            // has the same height.
                            Text(text = track.title, style = MaterialTheme.typography.subtitle1,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(text = track.artist ?: "Unknown artist", style = MaterialTheme.typography.caption,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The library's tracks followed by the folders' tracks, each file once: the same file name with
 * the same size is the same file, reached through either source.
 */
internal fun deduplicateTracks(libraryTracks: List<LocalTrack>, folderTracks: List<LocalTrack>): List<LocalTrack> =
    (libraryTracks + folderTracks).distinctBy { it.fileName.lowercase() to it.size }
