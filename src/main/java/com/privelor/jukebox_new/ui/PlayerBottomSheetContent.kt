/*
 * Draws the expanded player from NowPlayingState: the current station's art and name, the stream
 * title and artist, and a control row. The play button pauses, resumes or starts the station,
 * depending on the player's state. The previous and next buttons appear only when
 * LocalPlaybackController reports local playback. Closing is left to the caller through onClose.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.player.LocalPlaybackController
import com.privelor.jukebox_new.player.NowPlayingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The full player: art, station, stream title and the controls for the current station. */
@Composable
fun PlayerBottomSheetContent(player: Player?, scope: CoroutineScope, onClose: () -> Unit) {
    val station = NowPlayingState.currentStation
    // Captured here, so the click handler below acts on the value from the last composition.
    val isPlaying = NowPlayingState.isPlaying
    val placeholder = painterResource(id = R.drawable.music_demo)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Close") }
        }
        // With no station, only the close button and the message are drawn; return@Column ends the
        // column's content early.
        if (station == null) {
            Text(text = "Nothing playing", style = MaterialTheme.typography.body1)
            return@Column
        }
        // No placeholder is set, so nothing is drawn while the logo loads; the demo art appears on
        // a failed load or a null logo.
        AsyncImage(
            model = station.logo,
            contentDescription = station.name,
            modifier = Modifier
                .size(220.dp)
                .clip(RoundedCornerShape(HomeUiDefaults.cardCornerRadius)),
            error = placeholder,
            fallback = placeholder,
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(24.dp))
        // basicMarquee scrolls a name too long for one line instead of cutting it.
        Text(
            text = station.name ?: "Unknown station",
            modifier = Modifier.basicMarquee(),
            style = MaterialTheme.typography.h5,
            maxLines = 1
        )
        // Null parts are dropped before joining: title "Song" and artist "Band" give "Song •
        // Band", one part alone gives just that part, and neither gives an empty line.
        Text(
            text = listOfNotNull(NowPlayingState.streamTitle, NowPlayingState.streamArtist).joinToString(" \u2022 "),
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.75f),
            style = MaterialTheme.typography.body2,
            maxLines = 1
        )
        Spacer(Modifier.height(24.dp))
        // Checked once here and used for both skip buttons, which sit on either side of the play
        // control.
        val local = LocalPlaybackController.isLocalPlayback()
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (local) {
                // Disabled rather than hidden when there is no earlier track.
                IconButton(onClick = { LocalPlaybackController.playPrevious(player) }, enabled = LocalPlaybackController.hasPrevious()) {
                    Icon(Icons.Filled.SkipPrevious, contentDescription = "Previous", modifier = Modifier.size(36.dp))
                }
            }
            // The spinner takes the play button's place, so play cannot be tapped while a stream
            // is loading or buffering.
            if (NowPlayingState.isLoading || NowPlayingState.isBuffering) {
                CircularProgressIndicator(modifier = Modifier.size(56.dp))
            } else {
                // Same rule as the mini bar: resume a loaded item, otherwise start the station.
                IconButton(
                    onClick = {
                        when {
                            // Branches are tried in order: if playing, pause; if the player
                            // already holds media items, resume; if it holds none, start this
                            // station through StationPlaybackStarter in the caller's scope; if the
                            // player is null, do nothing.
                            isPlaying -> player?.pause()
                            (player?.mediaItemCount ?: 0) > 0 -> player?.play()
                            player != null -> scope.launch(
                                block = StationPlaybackStarter(station, player)
                            )
                        }
                    },
                    modifier = Modifier.size(72.dp)
                ) {
                    // The icon and its description follow isPlaying, matching the first branch of
                    // the click handler.
                    Icon(
                        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(56.dp),
                        tint = MaterialTheme.colors.primary
                    )
                }
            }
            if (local) {
                // Like the previous button, disabled when hasNext is false.
                IconButton(onClick = { LocalPlaybackController.playNext(player) }, enabled = LocalPlaybackController.hasNext()) {
                    Icon(Icons.Filled.SkipNext, contentDescription = "Next", modifier = Modifier.size(36.dp))
                }
            }
        }
    }
}
