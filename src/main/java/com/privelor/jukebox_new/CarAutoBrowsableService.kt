/*
 * Publishes a two-level browse tree of radio stations to car media clients and plays the chosen
 * station's stream through an ExoPlayer that is created only when first needed. On create it sets
 * up a MediaSessionCompat whose callback handles play, pause, stop, media-id, search and
 * media-button requests, and it loads the home sections in the background; once they load,
 * onLoadChildren serves sections under the root and stations under each section. Requests that
 * start playback end in loadStationStreamAndPlay, which waits for the player, resolves the stream
 * URL on an IO thread, then sets metadata and the media item on the main thread. The callbacks
 * share rootResponse, stationCache and player. A stop broadcast does the same as onStop, and
 * onDestroy tears things down in a fixed order.
 */
package com.privelor.jukebox_new

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.Gson
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.networking.models.HomeResponse
import com.privelor.jukebox_new.networking.models.HomeSectionDto
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.PlaybackInterop
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class CarAutoBrowsableService : MediaBrowserServiceCompat() {

    companion object {
        private const val TAG = "CarAutoBrowsable"
        private const val ROOT_ID = "root"

        object Auto {
            // Hints for Android Auto
            const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
            const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
            const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
            const val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy; every use goes through ?. so calls after destroy
     * do nothing.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Assigned only on the main thread, and only once its creation coroutine finishes; until then
     * it reads null even though creation has begun.
     */
    private var player: ExoPlayer? = null
    /**
     * Guards the gap while player is still null but creation is in flight, so several play
     * requests in quick succession launch a single builder.
     */
    private val playerInitStarted = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; Main.immediate
     * lets a launch from the main thread run at once up to its first suspension.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Used to hop from the search worker thread and other callers back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each blocking call below waits at most 15 seconds to connect and 15 seconds between reads
     * before throwing.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    
    private val gson = Gson()
    /**
     * Stays null until a fetch succeeds; written from an IO coroutine in onCreate and from a main
     * coroutine in onPlayFromMediaId, and read by onLoadChildren and onPlayFromMediaId.
     */
    private var rootResponse: HomeResponse? = null

    /**
     * Makes registering and unregistering idempotent, so repeat calls neither double-register nor
     * unregister a receiver that is absent.
     */
    private var stopReceiverRegistered = false
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != PlaybackInterop.ACTION_STOP_CAR_PLAYBACK) return
            player?.stop()
            player?.clearMediaItems()
            // Clearing the cache means a later plain Play falls back to the "music" search instead
            // of replaying this station.
            stationCache = null
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
        }
    }
    
    // Last selected station, replayed on a plain play request
    private var stationCache: HomeStationDto? = null

    override fun onCreate() {
        super.onCreate()
        registerStopReceiver()

        // Initialize MediaSession and UI-affecting objects on the Main Thread
        val session = MediaSessionCompat(this, "ShoutcastApp").apply {
            setCallback(sessionCallback)
            isActive = true
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
        }
        mediaSession = session
        // Publishing the session token lets connected browser clients send transport controls to
        // this session.
        sessionToken = session.sessionToken

        // Announces the supported actions before anything has played, so the head unit can show
        // controls at once.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE)
        
        // Fetch data in the background
        serviceScope.launch(Dispatchers.IO) {
            val response = fetchHomeStations()
            if (response != null) {
                rootResponse = response
                withContext(Dispatchers.Main) {
                    println("$TAG: Stations loaded (${rootResponse?.data?.size ?: 0} sections)")
                    // Runs only after a successful load. If the fetch fails, nothing is sent, and
                    // browsing returns empty lists until another fetch fills rootResponse.
                    CarRootChildrenChangedNotifier(this@CarAutoBrowsableService)(this)
                }
            }
        }
    }

    /**
     * Creates the ExoPlayer on the main thread, the thread every call on it must come from, and
     * registers it there.
     */
    private fun ensurePlayerCreatedAsync() {
        if (player != null) return
        if (!playerInitStarted.compareAndSet(false, true)) return

        serviceScope.launch {
            val newPlayer = ExoPlayer.Builder(this@CarAutoBrowsableService).build().apply {
                // Media usage with audio focus handling
                val attrs = AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build()
                // Passing true hands audio focus handling to ExoPlayer, so playback pauses or
                // ducks when another app takes focus.
                setAudioAttributes(attrs, true)
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Only READY and BUFFERING are mapped. IDLE and ENDED leave the session
                        // with whatever pause or stop state the callbacks last set.
                        if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
                            updatePlaybackState(
                                if (state == Player.STATE_READY) PlaybackStateCompat.STATE_PLAYING 
                                else PlaybackStateCompat.STATE_BUFFERING
                            )
                        }
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "Player error: ${error.message}", error)
                        updatePlaybackState(PlaybackStateCompat.STATE_ERROR)
                    }
                })
            }
            // The coroutine already runs on Main.immediate, so this switch does not dispatch
            // again; the player is set on the thread that reads it.
            withContext(Dispatchers.Main.immediate) {
                player = newPlayer
            }
        }
    }

    /**
     * Suspends until the ExoPlayer instance is created and ready to be used.
     */
    private suspend fun waitForPlayerReady(timeoutMs: Long = 4000L): ExoPlayer? {
        ensurePlayerCreatedAsync()
        // With the 4000 ms default and 50 ms sleeps, the loop checks about 80 times. It returns
        // null on timeout, and the caller then drops the request.
        val deadline = System.currentTimeMillis() + timeoutMs
        // Poll until player is set or timeout
        while (player == null && System.currentTimeMillis() < deadline) {
            delay(50)
        }
        return player
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        /**
         * Called when the user clicks the 'Play' button on the car head unit.
         */
        override fun onPlay() {
            // A cached station is reloaded from its stream URL rather than resumed, because live
            // streams have no position worth keeping. With no cache, a "music" search chooses what
            // plays.
            stationCache?.let {
                loadStationStreamAndPlay(it)
            } ?: playFromSearchUsing("music")
        }

        override fun onPause() {
            player?.pause()
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() {
            player?.stop()
            player?.clearMediaItems()
            stationCache = null
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED)
        }

        /**
         * Handles requests to play a specific item (single tap in Auto).
         */
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle) {
            // When data is loaded but no station matches the id, the request is ignored without
            // any state change.
            val data = rootResponse?.data
            if (data != null) {
                val station = stationForMediaId(data, mediaId)
                if (station != null) {
                    stationCache = station
                    loadStationStreamAndPlay(station)
                }
                return
            }

            // Home data is not loaded yet: fetch it, then resolve the station
            serviceScope.launch {
                // Runs when the tree was browsed or a request came in before the onCreate fetch
                // finished; a failed fetch ends the request quietly.
                val response = withContext(Dispatchers.IO) { fetchHomeStations() } ?: return@launch
                rootResponse = response
                val station = stationForMediaId(response.data.orEmpty(), mediaId) ?: return@launch
                stationCache = station
                loadStationStreamAndPlay(station)
            }
        }

        /**
         * Handles generic voice or text search requests from the car.
         */
        override fun onPlayFromSearch(query: String, extras: Bundle) {
            playFromSearchUsing(query)
        }

        /**
         * Called when Android Auto wants to prepare a search result before playing.
         */
        override fun onPrepareFromSearch(query: String, extras: Bundle) {
           // Same behavior as onPlayFromSearch
           playFromSearchUsing(query)
        }

        /**
         * Handles physical or steering wheel media button presses.
         */
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
            // From API 33 the typed getter is used. Older releases only offer the untyped one,
            // which is deprecated.
            val keyEvent: KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mediaButtonEvent.getParcelableExtra(
                    Intent.EXTRA_KEY_EVENT,
                    KeyEvent::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
            }
            // Only key-up events are acted on, and both down and up of these keys are consumed, so
            // one press toggles once rather than here and again in the session's own handling.
            if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_UP) {
                when (keyEvent.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        // isPlaying is false while buffering, so pressing play/pause during
                        // buffering calls onPlay and reloads the station instead of pausing.
                        if (player?.isPlaying == true) onPause() else onPlay()
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> onPause()
                }
            }
            // Both key-down and key-up of these two keys are reported as handled, whatever their
            // action. Other keys go to the default handling, which maps them to the session
            // callbacks.
            return when (keyEvent?.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE -> true
                else -> super.onMediaButtonEvent(mediaButtonEvent)
            }
        }
    }

    private fun registerStopReceiver() {
        if (stopReceiverRegistered) return
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter(PlaybackInterop.ACTION_STOP_CAR_PLAYBACK),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        stopReceiverRegistered = true
    }

    private fun unregisterStopReceiver() {
        if (!stopReceiverRegistered) return
        // runCatching absorbs the exception unregisterReceiver throws if the system no longer
        // holds the registration.
        runCatching { unregisterReceiver(stopReceiver) }
        stopReceiverRegistered = false
    }

    /**
     * Fetches home stations from API
     */
    private fun fetchHomeStations(): HomeResponse? {
        // A blocking network call, so it must run off the main thread; both callers run it on
        // Dispatchers.IO. Any exception, including a timeout, yields null.
        return try {
            val request = Request.Builder()
                .url(UrlBuilders.home())
                .get()
                .header("platform", "android")
                .header("deviceType", "car")
                .build()
            
            // use closes the response, and with it the connection, after the body is read.
            okHttpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                
                // A non-2xx status or a blank body gives null, and malformed JSON gives null
                // through runCatching, so callers only ever see a parsed response or null.
                if (response.isSuccessful && !responseBody.isNullOrBlank()) {
                    runCatching {
                        gson.fromJson(responseBody, HomeResponse::class.java)
                    }.getOrNull()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading home stations", e)
            null
        }
    }

    /**
     * Loads a stream URL and starts playback.
     */
    private fun loadStationStreamAndPlay(station: HomeStationDto) {
        // Create player lazily and set initial state
        ensurePlayerCreatedAsync()
        // Shows buffering on the head unit at once, before the player exists or the stream URL has
        // been resolved.
        mainHandler.post {
            mediaSession?.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1.0f)
                    .setActions(PLAYBACK_ACTIONS)
                    .build()
            )
        }

        serviceScope.launch {
            // Wait for the player to be initialized
            waitForPlayerReady() ?: return@launch
            
            // A station whose stream URL does not resolve to a nonblank one is not played.
            val streamUrl = withContext(Dispatchers.IO) {
                // The resolver takes the station and is called with the IO coroutine scope. A null
                // or blank result ends the request before any metadata or media item changes.
                CarStationStreamUrlResolver(station)(this)?.takeIf { it.isNotBlank() }
            } ?: return@launch

            withContext(Dispatchers.Main) {
                // Update Media Session Metadata (shows album art, title in Auto)
                try {
                    // The player is read again here because the main thread owns it and may have
                    // changed it while the URL was being resolved.
                    val readyPlayer = player ?: return@withContext
                    val metadata = MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name ?: "Station")
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.ct ?: "")
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, TimeUnit.HOURS.toMillis(24))
                        .apply {
                            station.logo?.let { logo ->
                                putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, logo)
                            }
                        }
                        .build()
                    mediaSession?.setMetadata(metadata)

                    // Start Playback using the ready player
                    readyPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
                    readyPlayer.prepare()
                    // Playback starts once the player has buffered enough. The listener then
                    // reports BUFFERING followed by PLAYING to the session.
                    readyPlayer.playWhenReady = true
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting playback on main thread", e)
                    updatePlaybackState(PlaybackStateCompat.STATE_ERROR)
                }
            }
        }
    }

    /**
     * Plays station using a free-text search query.
     */
    private fun playFromSearchUsing(query: String) {
        ensurePlayerCreatedAsync()
        // A plain thread runs the blocking search, and results return to the main thread through
        // mainHandler.
        Thread {
            try {
                // Form-encodes the query for the URL; for example, "jazz radio" becomes
                // "jazz+radio".
                val encoded = URLEncoder.encode(query, "UTF-8")
                val request = Request.Builder()
                    .url(UrlBuilders.rebase("https://api.station-lookup.example/search?search=${encoded}&limitX=0,50"))
                    .get()
                    .build()
                okHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        val list = runCatching {
                            gson.fromJson(responseBody, Array<HomeStationDto>::class.java)
                                ?.toList()
                                ?: emptyList()
                        }.getOrElse { emptyList() }
                        // Only the first result is played. An empty or unparsable result list
                        // leaves playback and session state unchanged.
                        if (list.isNotEmpty()) {
                            val top = list.first()
                            // The result becomes the last chosen station, so a plain Play replays it.
                            mainHandler.post {
                                stationCache = top
                                loadStationStreamAndPlay(top)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Search error", e)
            }
        }.start()
    }

    /**
     * The bitmask tells clients which controls to offer. Skip and seek actions are not included,
     * so the head unit does not show them.
     */
    private val PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY or
        PlaybackStateCompat.ACTION_STOP or
        PlaybackStateCompat.ACTION_PAUSE or
        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH

    /**
     * Position is always 0 and speed 1.0, since live streams have no meaningful position.
     */
    private fun updatePlaybackState(state: Int) {
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, 0, 1.0f)
                .setActions(PLAYBACK_ACTIONS)
                .build()
        )
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Asks the client to show both browsable sections and playable stations as list rows
        // rather than grids.
        val extras = Bundle().apply {
            putBoolean(Auto.CONTENT_STYLE_SUPPORTED, true)
            putInt(Auto.CONTENT_STYLE_BROWSABLE_HINT, Auto.CONTENT_STYLE_LIST_ITEM_HINT_VALUE)
            putInt(Auto.CONTENT_STYLE_PLAYABLE_HINT, Auto.CONTENT_STYLE_LIST_ITEM_HINT_VALUE)
        }
        return BrowserRoot(ROOT_ID, extras)
    }

    /**
     * Builds the tree of stations for Android Auto: sections under the root, stations under each section.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Until home data loads, every parent id, the root included, gets an empty list.
        val sections: List<HomeSectionDto> = rootResponse?.data ?: emptyList()
        if (sections.isEmpty()) {
            result.sendResult(mutableListOf())
            return
        }

        if (parentId == ROOT_ID) {
            val containers = mutableListOf<MediaBrowserCompat.MediaItem>()
            sections.forEachIndexed { sectionIndex, section ->
                if (!section.stations.isNullOrEmpty()) {
                    // For example, a title with large "Top" and small "Rock" gives the id
                    // "Top.Rock"; with both parts blank the id is "container_" followed by the
                    // index.
                    val containerId = containerMediaId(section, sectionIndex).takeIf { it.isNotBlank() }
                        ?: "container_$sectionIndex"
                    val description = MediaDescriptionCompat.Builder()
                        .setMediaId(containerId)
                        .setTitle(section.title?.large ?: "Section $sectionIndex")
                        .setSubtitle(section.title?.small)
                        .setIconUri(section.imageUrl?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
                        .build()

                    // Sections are browsable folders
                    containers.add(MediaBrowserCompat.MediaItem(
                        description,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    ))
                }
            }
            result.sendResult(containers)
            return
        }
        
        val mediaItems = mutableListOf<MediaBrowserCompat.MediaItem>()
        
        sections.forEachIndexed { sectionIndex, section ->
            if (section.stations.isNullOrEmpty() || containerMediaId(section, sectionIndex) != parentId) {
                return@forEachIndexed
            }
            (section.stations ?: emptyList()).forEachIndexed { index, station ->
                val mediaIdentifier = stationMediaId(station, index).takeIf { it.isNotBlank() }
                    ?: "station_${sectionIndex}_${index}"
                if (mediaIdentifier.isEmpty()) {
                    Log.e(TAG, "Error: Station at index $index has an empty media ID. Title: ${station.name}")
                    return@forEachIndexed
                }
                
                val description = MediaDescriptionCompat.Builder()
                    .setMediaId(mediaIdentifier) 
                    .setTitle(station.name ?: "Station")
                    .setSubtitle(station.ct) 
                    .setIconUri(
                        station.logo?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
                            ?: Uri.parse("https://img.icons8.com/bubbles/2x/music.png")
                    )
                    .build()

                // Mark as playable so Auto shows a play icon
                mediaItems.add(MediaBrowserCompat.MediaItem(
                    description, 
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                ))
            }
        }
        result.sendResult(mediaItems)
    }

    // Section id from "large.small" title, either part alone, or the section index
    private fun containerMediaId(section: HomeSectionDto, index: Int): String {
        // Trimming means " Top " and "Top" give the same id, and a title of only spaces falls
        // through to the next case.
        val large = section.title?.large?.trim()
        val small = section.title?.small?.trim()
        return when {
            !large.isNullOrBlank() && !small.isNullOrBlank() -> "$large.$small"
            !large.isNullOrBlank() -> large
            !small.isNullOrBlank() -> small
            else -> "container_$index"
        }
    }

    /**
     * Stations are scanned in section order and the first match wins, so duplicate ids across
     * sections always resolve to the earliest station.
     */
    private fun stationForMediaId(sections: List<HomeSectionDto>, mediaId: String): HomeStationDto? = sections
        .flatMap { section -> section.stations?.mapIndexed { idx, station -> station to stationMediaId(station, idx) } ?: emptyList() }
        .firstOrNull { (_, id) -> id == mediaId }
        ?.first

    // Prefer keyShaStation, fall back to id, stationUri, or name/hash
    private fun stationMediaId(station: HomeStationDto, index: Int = 0): String {
        // For example, a blank keyShaStation with id 42 gives "42". A station with only a name
        // gives "station_" plus that name's hashCode, which stays the same between runs for the
        // same name.
        return station.keyShaStation?.takeIf { it.isNotBlank() }
            ?: station.id?.toString()?.takeIf { it.isNotBlank() }
            ?: station.stationUri?.takeIf { it.isNotBlank() }
            ?: station.name?.takeIf { it.isNotBlank() }?.let { "station_${it.hashCode()}" }
            ?: "station_${index}"
    }

    /**
     * The receiver is removed first so a late stop broadcast cannot touch a released player, and
     * the scope is cancelled so no running fetch or creation assigns a player afterwards. The
     * player is then released before the session.
     */
    override fun onDestroy() {
        unregisterStopReceiver()
        serviceScope.cancel()
        player?.release()
        player = null
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
