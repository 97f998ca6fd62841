package com.privelor.jukebox_new

import androidx.media3.common.Player
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.player.StationPlaybackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The play/pause button of a station row: the row's station pauses or resumes when it is the one
 * loaded, any other station starts playing.
 */
object StationPlayPauseController {

    @Suppress("UNUSED_PARAMETER")
    fun onTogglePlayPause(
        scope: CoroutineScope,
        player: Player?,
        playlistStations: List<Station>,
        selectedStation: Station,
        currentMediaId: String?,
        currentMediaTitle: String?,
        isPlaying: Boolean,
        isPlaybackGesture: Boolean,
    ) {
        // Station items carry the station's name as title and no media id of their own.
        val isCurrent = (!currentMediaId.isNullOrBlank() && currentMediaId == selectedStation.idAsString()) ||
            (currentMediaTitle != null && currentMediaTitle == selectedStation.name)
        when {
            isCurrent && isPlaying -> player?.pause()
            isCurrent && (player?.mediaItemCount ?: 0) > 0 -> player?.play()
            else -> scope.launch {
                StationPlaybackHelper.play(selectedStation, player)
                // A play the user asked for is what may bring up the paywall.
                if (isPlaybackGesture) RevenueCatHelper.showPaywallIfNeeded(AppRuntime.appContext, scope)
            }
        }
    }
}
