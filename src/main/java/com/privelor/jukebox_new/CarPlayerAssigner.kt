/*
 * A coroutine block that stores the given ExoPlayer as the service's player. The scope is unused.
 */
package com.privelor.jukebox_new

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope

internal class CarPlayerAssigner(
    private val service: CarAutoBrowsableService,
    private val created: ExoPlayer,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.player = created
    }
}
