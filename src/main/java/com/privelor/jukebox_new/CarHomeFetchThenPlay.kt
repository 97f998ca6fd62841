/*
 * Fetches the home stations on the IO dispatcher, stores the response on the service, then finds
 * the station whose derived media id equals the requested one and hands it to the service to load
 * and play. A null response or no match ends quietly.
 */
package com.privelor.jukebox_new

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CarHomeFetchThenPlay(
    private val service: CarAutoBrowsableService,
    private val mediaId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val response = withContext(Dispatchers.IO) { service.fetchHomeStations() } ?: return
        service.rootResponse = response

        // The index passed is the station's position inside its own section, and it restarts at 0
        // for each section.
        val indexed = response.data.orEmpty().flatMap { section ->
            section.stations.orEmpty().mapIndexed { index, station ->
                station to service.stationMediaId(station, index)
            }
        }
        val station = indexed.firstOrNull { (_, id) -> id == mediaId }?.first ?: return

        service.stationCache = station
        service.loadStationStreamAndPlay(station)
    }
}
