package com.privelor.jukebox_new.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.privelor.jukebox_new.data.LocalTrack
import com.privelor.jukebox_new.networking.models.HomeStationDto

/**
 * The queue of device tracks the local music list started. The queue and position are Compose
 * state, so the mini player's previous/next buttons follow them. Starting a station clears it.
 */
object LocalPlaybackController {
    private var queue by mutableStateOf<List<LocalTrack>>(emptyList())
    private var position by mutableIntStateOf(-1)

    /** Plays [tracks] from [index], keeping the list for previous/next. */
    fun start(player: Player?, tracks: List<LocalTrack>, index: Int) {
        if (player == null || index !in tracks.indices) return
        queue = tracks.toList()
        position = index
        playCurrent(player)
    }

    fun clear() {
        queue = emptyList()
        position = -1
    }

    fun isLocalPlayback(): Boolean = queue.isNotEmpty()

    fun hasPrevious(): Boolean = isLocalPlayback() && position > 0

    fun hasNext(): Boolean = isLocalPlayback() && position < queue.lastIndex

    fun playPrevious(player: Player?) {
        if (player == null || !hasPrevious()) return
        position -= 1
        playCurrent(player)
    }

    fun playNext(player: Player?) {
        if (player == null || !hasNext()) return
        position += 1
        playCurrent(player)
    }

    private fun playCurrent(player: Player) {
        val track = queue[position]
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(track.uri)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(track.title).setArtist(track.artist).build())
                .build()
        )
        player.prepare()
        player.play()
        // The mini player shows the track in the station's place; its URI replays it from there.
        NowPlayingState.setStation(HomeStationDto(name = track.title, ct = track.artist, stationUri = track.uri))
        NowPlayingState.updatePlaying(true)
    }
}
