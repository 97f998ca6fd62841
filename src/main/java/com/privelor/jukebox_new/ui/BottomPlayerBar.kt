/*
 * Draws a floating mini-player bar for the station held in NowPlayingState, and draws nothing when
 * no station is set. The bar reads the playing, loading and buffering flags and the stream title
 * and artist from that shared state. It shows the station logo, the station name, a status or
 * "title • artist" line, and playback buttons. Tapping the bar body calls onShowSheet. The play
 * button either toggles the given Player or, when that player holds no media items, starts the
 * station through StationPlaybackHelper on the caller's scope. Three previews seed NowPlayingState
 * with setForPreview before drawing the bar with a null player.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.LocalPlaybackController
import com.privelor.jukebox_new.player.NowPlayingState
import com.privelor.jukebox_new.player.StationPlaybackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The player may be null: the safe calls then skip pause and play, and its item count is read as
 * zero, so a play tap always goes to StationPlaybackHelper with that null player.
 */
@Composable
fun BottomPlayerBar(
    player: Player?,
    scope: CoroutineScope,
    onShowSheet: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early when there is no current station means callers can place the bar
    // unconditionally, and it only appears once a station is set.
    val currentStation = NowPlayingState.currentStation ?: return
    // The state values are copied into locals once, so the status text, spinner and play/pause
    // choices below all work from the same snapshot.
    val isPlaying = NowPlayingState.isPlaying
    val isLoading = NowPlayingState.isLoading
    val isBuffering = NowPlayingState.isBuffering
    val streamTitle = NowPlayingState.streamTitle
    val streamArtist = NowPlayingState.streamArtist
    // onSurface is read once and reused for the name, the status line, the skip icons and the
    // spinner, with reduced alpha for the status line.
    val onSurface = MaterialTheme.colors.onSurface

    // The outer padding keeps the bar off the screen edges, and BottomCenter alignment pins it to
    // the bottom of whatever space the caller gives it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The whole surface is clickable, so taps that miss the buttons open the sheet. The 0.92
        // alpha lets content behind the bar show through slightly.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onShowSheet() }),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colors.surface.copy(alpha = 0.92f),
            elevation = 8.dp
        ) {
            // The text column below takes weight 1f, which pushes the button row to the right end
            // and lets long names be clipped instead of squeezing the buttons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Station logo
                AsyncImage(
                    model = currentStation.logo,
                    contentDescription = currentStation.name,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape),
                    error = painterResource(id = R.drawable.music_demo),
                    fallback = painterResource(id = R.drawable.music_demo),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                
                // Station name and stream info
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null station name shows as "Unknown station". basicMarquee scrolls names
                    // that do not fit on the single line.
                    Text(
                        text = currentStation.name ?: "Unknown station",
                        style = MaterialTheme.typography.subtitle1,
                        color = onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.basicMarquee()
                    )
                    
                    // Show loading/buffering status or stream title
                    val displayText = when {
                        // Loading is checked before buffering, and both replace the stream
                        // metadata. For example, loading=true with a known title still shows
                        // "Loading...".
                        isLoading -> "Loading..."
                        isBuffering -> "Buffering..."
                        // The separator is added only when a title was already appended. Title
                        // "Autumn Leaves" with artist "Bill Evans" gives "Autumn Leaves • Bill
                        // Evans". Artist alone gives just "Bill Evans", and an empty title with an
                        // artist gives the artist with no leading bullet.
                        streamTitle != null || streamArtist != null -> {
                            buildString {
                                if (streamTitle != null) append(streamTitle)
                                if (streamArtist != null) {
                                    if (isNotEmpty()) append(" \u2022 ")
                                    append(streamArtist)
                                }
                            }
                        }
                        else -> null
                    }

                    // The second line is left out entirely when there is nothing to show,
                    // including a built string that came out empty, such as an empty title with no
                    // artist.
                    if (displayText != null && displayText.isNotEmpty()) {
                        Text(
                            text = displayText,
                            style = MaterialTheme.typography.caption,
                            color = onSurface.copy(alpha = 0.75f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.basicMarquee()
                        )
                    }
                }
                
                // Playback controls
                val hasLocalPlayback = LocalPlaybackController.isLocalPlayback()
                // Previous and next buttons are added only when
                // LocalPlaybackController.isLocalPlayback() is true. Otherwise the row holds just
                // the play/pause slot.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Previous button
                    if (hasLocalPlayback) {
                        // hasPrevious is read on every composition and drives the enabled flag, so
                        // the button greys out and ignores taps at the start of the sequence.
                        val hasPrevious = LocalPlaybackController.hasPrevious()
                        
                        // The click lambda is remembered with player as its key, so it is rebuilt
                        // only when a different Player instance is passed in.
                        IconButton(
                            onClick = remember(player) { { LocalPlaybackController.playPrevious(player) } },
                            modifier = Modifier.size(40.dp),
                            enabled = hasPrevious
                        ) {
                            Icon(
                                imageVector = Icons.Filled.SkipPrevious,
                                contentDescription = "Previous",
                                modifier = Modifier.size(24.dp),
                                tint = onSurface
                            )
                        }
                    }
                    
                    // Play/Pause or Spinner
                    if (isLoading || isBuffering) {
                        // The 40dp box matches the IconButton size, so swapping the button for the
                        // spinner does not change the row's width.
                        Box(
                            modifier = Modifier.size(40.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = onSurface,
                                strokeWidth = 2.dp
                            )
                        }
                    } else {
                        // The lambda captures isPlaying, player, currentStation and scope, so all
                        // four are keys. Dropping one would leave a stale handler, for example one
                        // that pauses an already stopped player or restarts a previous station.
                        val onPlayPauseClick: () -> Unit = remember(isPlaying, player, currentStation, scope) {
                            {
                                if (isPlaying) {
                                    player?.pause()
                                } else {
                                    // A player that already has media items is simply resumed. A
                                    // player with zero items, or a null one, takes the other
                                    // branch and starts the current station afresh.
                                    if ((player?.mediaItemCount ?: 0) > 0) {
                                        player?.play()
                                    } else {
                                        // Starting the station runs as a coroutine on the caller's
                                        // scope, so it continues after the click handler returns
                                        // but ends with that scope.
                                        scope.launch {
                                            StationPlaybackHelper.play(currentStation, player)
                                        }
                                    }
                                }
                            }
                        }
                        
                        IconButton(
                            onClick = onPlayPauseClick,
                            modifier = Modifier.size(40.dp)
                        ) {
                            // The icon and its content description both follow isPlaying: Pause
                            // while playing, Play otherwise.
                            Icon(
                                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (isPlaying) "Pause" else "Play",
                                modifier = Modifier.size(24.dp),
                                tint = Color.Red
                            )
                        }
                    }
                    
                    // Next button
                    if (hasLocalPlayback) {
                        // hasNext is read on every composition and sets the enabled flag,
                        // mirroring the previous button.
                        val hasNext = LocalPlaybackController.hasNext()
                        
                        // Like the previous button, this handler is remembered only against the
                        // player instance.
                        IconButton(
                            onClick = remember(player) { { LocalPlaybackController.playNext(player) } },
                            modifier = Modifier.size(40.dp),
                            enabled = hasNext
                        ) {
                            Icon(
                                imageVector = Icons.Filled.SkipNext,
                                contentDescription = "Next",
                                modifier = Modifier.size(24.dp),
                                tint = onSurface
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The idle preview has playing=false with both title and artist set, so it shows the play icon and
 * a "title • artist" line. setForPreview writes into the shared NowPlayingState during
 * composition.
 */
@Preview(showBackground = true, name = "Bottom Player Bar - Idle")
@Composable
private fun BottomPlayerBarPreviewIdle() {
    NowPlayingState.setForPreview(
        station = HomeStationDto(
            id = "1",
            name = "Smooth Jazz 24/7",
            logo = "https://example.com/logo.png",
            stationUrl = "https://example.com/stream"
        ),
        playing = false,
        streamTitle = "Autumn Leaves",
        streamArtist = "Bill Evans"
    )
    
    MaterialTheme {
        BottomPlayerBar(
            player = null,
            scope = rememberCoroutineScope(),
            onShowSheet = { }
        )
    }
}

/**
 * playing=true switches the icon to pause. The null logo makes AsyncImage use the fallback
 * drawable.
 */
@Preview(showBackground = true, name = "Bottom Player Bar - Playing")
@Composable
private fun BottomPlayerBarPreviewPlaying() {
    NowPlayingState.setForPreview(
        station = HomeStationDto(
            id = "2",
            name = "Classical Radio",
            logo = null,
            stationUrl = "https://example.com/stream"
        ),
        playing = true,
        streamTitle = "Moonlight Sonata",
        streamArtist = "Ludwig van Beethoven"
    )
    
    MaterialTheme {
        BottomPlayerBar(
            player = null,
            scope = rememberCoroutineScope(),
            onShowSheet = { }
        )
    }
}

/**
 * loading=true makes the status line read "Loading..." and puts the spinner in place of the play
 * button.
 */
@Preview(showBackground = true, name = "Bottom Player Bar - Loading")
@Composable
private fun BottomPlayerBarPreviewLoading() {
    NowPlayingState.setForPreview(
        station = HomeStationDto(
            id = "3",
            name = "Rock FM",
            logo = "https://example.com/rock.png",
            stationUrl = "https://example.com/stream"
        ),
        loading = true
    )
    
    MaterialTheme {
        BottomPlayerBar(
            player = null,
            scope = rememberCoroutineScope(),
            onShowSheet = { }
        )
    }
}
