/*
 * Starts radio playback of a station on a Media3 Player. It first works out a playable stream
 * address on the IO dispatcher, then on the main dispatcher replaces the player's media item and
 * updates NowPlayingState and funnel tracking. The address comes from the station's URI, else its
 * URL, else a lookup by id through Networking. Any candidate ending in .m3u, .m3u8 or .pls is
 * fetched and replaced by its first entry. stop clears the player and resets the same state flags
 * that play sets.
 */
package com.privelor.jukebox_new.player

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player

import com.privelor.jukebox_new.AppReviewPrompter
import com.privelor.jukebox_new.AppRuntime
import com.privelor.jukebox_new.FirebaseTracker
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.data.toHomeStationDto
import com.privelor.jukebox_new.networking.Networking
import com.privelor.jukebox_new.networking.models.HomeStationDto

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object StationPlaybackHelper {

    private const val TD_JUKEBOX = "TD_JUKEBOX"

    /**
     * One shared client for playlist fetches, so the 15-second connect and read limits bound how
     * long play can stay in the loading state.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    suspend fun play(station: Station, player: Player?) {
        play(station.toHomeStationDto(), player)
    }

    suspend fun play(station: HomeStationDto, player: Player?) {
        if (player == null) return

        // Used only for the attempt event, where a missing id is logged as "unknown".
        val stationId = station.id?.toString() ?: "unknown"
        FirebaseTracker.logFunnel("station_play_attempt", mapOf("station_id" to stationId))
        // Loading is set before any network work and is cleared on both exits: the failure return
        // and the start of the main-dispatcher block.
        NowPlayingState.updateLoading(true)

        val streamUrl = resolveStreamUrl(station)
        if (streamUrl == null) {
            NowPlayingState.updateLoading(false)
            FirebaseTracker.logFunnel("station_play_failed", mapOf("reason" to "stream_url_null"))
            return
        }

        withContext(Dispatchers.Main) {
            PlaybackInterop.requestCarStop(AppRuntime.appContext)

            NowPlayingState.updateLoading(false)
            LocalPlaybackController.clear()
            // Stopping and clearing first drops the previous stream and any queued items, so the
            // player ends up holding only this station.
            player.stop()
            player.clearMediaItems()
            val mediaItem = MediaItem.Builder()
                .setUri(streamUrl)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(station.name ?: "Radio")
                        .setArtist(station.ct ?: "Live stream")
                        .build()
                )
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
            player.play()
            FirebaseTracker.logFunnel("station_play_started")
            AppReviewPrompter.recordHappyEvent("station_play_started")
            NowPlayingState.setStation(station)
            NowPlayingState.updatePlaying(true)
        }
    }

    fun stop(player: Player?) {
        player?.stop()
        player?.clearMediaItems()
        NowPlayingState.setStation(null)
        NowPlayingState.updatePlaying(false)
        NowPlayingState.updateLoading(false)
        NowPlayingState.updateBuffering(false)
    }

    // Uses the station's own URI or URL when present, otherwise looks the stream up by station id.
    suspend fun resolveStreamUrl(station: HomeStationDto): String? = withContext(Dispatchers.IO) {
        // Blank values are skipped rather than returned, so resolution falls through to the next
        // source.
        station.stationUri?.takeIf { it.isNotBlank() }?.let { uri ->
            return@withContext parsePlaylistIfNeeded(uri) ?: uri
        }
        station.stationUrl?.takeIf { it.isNotBlank() }?.let { url ->
            return@withContext parsePlaylistIfNeeded(url) ?: url
        }
        val stationId = stationIdToString(station.id) ?: return@withContext null
        // A failed lookup becomes null. Surrounding whitespace and double quotes are stripped, so
        // a reply of "abc" with quotes becomes abc.
        val url = runCatching { Networking.getStreamUrl(stationId) }.getOrNull()?.trim()?.trim('"') ?: return@withContext null
        return@withContext parsePlaylistIfNeeded(url) ?: url
    }

    /**
     * A blank string gives null. A number uses toString, so 42 gives "42".
     */
    private fun stationIdToString(id: Any?): String? {
        if (id == null) return null
        if (id is String) {
            return if (id.isBlank()) null else id
        }
        if (id is Number) {
            return id.toString()
        }
        return id.toString().takeIf { it.isNotBlank() }
    }

    private suspend fun parsePlaylistIfNeeded(url: String): String? = withContext(Dispatchers.IO) {
        val lower = url.lowercase()
        // The match is done on the lowercased text, so .M3U also matches. Anything else returns
        // null, and the caller then keeps the original address.
        if (!lower.endsWith(".m3u") && !lower.endsWith(".m3u8") && !lower.endsWith(".pls")) return@withContext null
        // Network, HTTP or parse failures and blank results all become null, so callers fall back
        // to the playlist URL itself. A relative entry is resolved against the playlist's URL.
        return@withContext runCatching {
            httpClient.newCall(
                Request.Builder()
                    .url(url)
                    .header("User-Agent", "ShoutcastApp/1.0")
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string() ?: return@withContext null
                val lines = body.lines().map(String::trim)
                when {
                    // The first non-empty line that does not start with # is taken, which skips
                    // directives such as #EXTM3U.
                    lower.endsWith(".m3u") || lower.endsWith(".m3u8") ->
                        lines.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                    // Takes the first File<n>= line in any letter case and keeps the text after
                    // its first '='. For example, File1= stream.mp3 gives stream.mp3.
                    lower.endsWith(".pls") -> lines
                        .firstOrNull { Regex("^File\\d+=", RegexOption.IGNORE_CASE).containsMatchIn(it) }
                        ?.substringAfter('=')
                        ?.trim()
                    else -> null
                }?.let { entry -> response.request.url.resolve(entry)?.toString() ?: entry }
            }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
