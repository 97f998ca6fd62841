/*
 * Plays an already resolved stream URL for a station on the service's player. It stops the phone
 * side, replaces whatever the player held with one media item and starts it. It then records the
 * station and publishes matching metadata on the legacy media session.
 */
package com.privelor.jukebox_new

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.PlaybackInterop

import kotlinx.coroutines.CoroutineScope

internal class CarStationPlaybackStarter(
    private val service: CarAutoBrowsableService,
    private val streamUrl: String,
    private val station: HomeStationDto,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // With no player yet, nothing is started and the station is not recorded.
        val player = service.player ?: return
        // The phone side is asked to stop first. The old item is then stopped and removed, so this
        // stream is the only one left.
        PlaybackInterop.requestPhoneStop(service)
        player.stop()
        player.clearMediaItems()

        // A missing name or ct falls back to fixed text. A blank logo gives no artwork, rather
        // than an empty URI.
        val mediaItem = MediaItem.Builder()
            .setUri(streamUrl)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name ?: "Radio")
                    .setArtist(station.ct ?: "Live stream")
                    .setArtworkUri(station.logo?.takeIf { it.isNotBlank() }?.let(Uri::parse))
                    .build()
            )
            .build()

        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()

        service.stationCache = station
        // Unlike the media item, the session metadata takes the raw fields, so a null name, ct or
        // logo is passed as it is.
        service.mediaSession?.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.ct)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.logo)
                .build()
        )
    }
}
