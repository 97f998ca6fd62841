package com.privelor.jukebox_new.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.privelor.jukebox_new.networking.models.HomeStationDto

/**
 * What the mini player and the player sheet show. Compose state, so readers recompose on change;
 * PlaybackService's player listener keeps the playing, buffering and stream fields in step.
 */
object NowPlayingState {
    var currentStation by mutableStateOf<HomeStationDto?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isBuffering by mutableStateOf(false)
        private set
    var streamTitle by mutableStateOf<String?>(null)
        private set
    var streamArtist by mutableStateOf<String?>(null)
        private set

    // A new station drops the previous stream's title and artist.
    fun setStation(station: HomeStationDto?) {
        currentStation = station
        updateStreamInfo(null, null)
    }

    fun updatePlaying(playing: Boolean) {
        isPlaying = playing
    }

    fun updateLoading(loading: Boolean) {
        isLoading = loading
    }

    fun updateBuffering(buffering: Boolean) {
        isBuffering = buffering
    }

    fun updateStreamInfo(title: String?, artist: String?) {
        streamTitle = title
        streamArtist = artist
    }

    fun setForPreview(
        station: HomeStationDto?,
        playing: Boolean = false,
        loading: Boolean = false,
        streamTitle: String? = null,
        streamArtist: String? = null,
    ) {
        setStation(station)
        updatePlaying(playing)
        updateLoading(loading)
        updateBuffering(false)
        updateStreamInfo(streamTitle, streamArtist)
    }
}
