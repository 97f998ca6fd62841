/*
 * Suspending function object holding a station and a player; invoking it starts that station on
 * that player through StationPlaybackHelper.
 */
package com.privelor.jukebox_new.ui

import androidx.media3.common.Player
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.StationPlaybackHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Starts playback of the given station on the player.
 */
internal class StationPlaybackStarter(
    private val station: HomeStationDto,
    private val player: Player
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The player here is non-null, unlike the one playStation takes.
        StationPlaybackHelper.play(station, player)
    }
}
