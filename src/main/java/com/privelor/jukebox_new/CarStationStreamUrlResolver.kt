/*
 * A coroutine block that returns the station's stream URL from
 * StationPlaybackHelper.resolveStreamUrl, or null when there is none. The scope is ignored.
 */
package com.privelor.jukebox_new

import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.StationPlaybackHelper

import kotlinx.coroutines.CoroutineScope

internal class CarStationStreamUrlResolver(
    private val station: HomeStationDto,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? = StationPlaybackHelper.resolveStreamUrl(station)
}
