/*
 * Plays stations through StationPlaybackHelper into a MediaController bound to a real
 * PlaybackService, with ApiServer serving the streams and playlists. setUp builds the service on
 * the main looper and registers its binder for bindService before the controller connects, then
 * waits up to 10 s for the connection. The players live on the main looper, so every player read
 * or call goes through onMain while the test thread drives from outside. The test covers how each
 * kind of station URL resolves, how NowPlayingState tracks the player, the car-stop broadcasts, a
 * pause, and a favourites row's play/pause toggle.
 */
package com.privelor.jukebox_new.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.privelor.jukebox_new.await
import com.privelor.jukebox_new.onMain
import com.privelor.jukebox_new.AppRuntime
import com.privelor.jukebox_new.PlaybackService
import com.privelor.jukebox_new.StationPlayPauseController
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.stubs.api.ApiServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

// The players live on the main looper; the test thread drives them from outside it.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class StationPlaybackTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var base: String
    /**
     * These are released and destroyed in tearDown, controller first.
     */
    private lateinit var service: PlaybackService
    private lateinit var controller: MediaController

    @Before
    fun setUp() {
        AppRuntime.init(app)
        base = ApiServer.start()
        System.setProperty(UrlBuilders.BASE_PROPERTY, base)
        // As Android does: the service is created and its binder handed to the controller's bind.
        val cn = ComponentName(app, PlaybackService::class.java)
        // The service is created on the main thread, where its player must live.
        service = onMain { Robolectric.buildService(PlaybackService::class.java).create().get() }
        // The binder is registered before the controller is built, because building the controller
        // binds to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, onMain { service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)) })
        // get() blocks the test thread. That works here because in INSTRUMENTATION_TEST mode the
        // main looper runs on its own thread.
        controller = MediaController.Builder(app, SessionToken(app, cn)).buildAsync().get(10, TimeUnit.SECONDS)
        // Playback starts from stopped, so a station from another test in this JVM does not carry
        // over.
        StationPlaybackHelper.stop(null)
    }

    @After
    fun tearDown() {
        // The controller is released before the service is destroyed, both on the main thread.
        onMain { controller.release(); service.onDestroy() }
        ApiServer.stop()
        System.clearProperty(UrlBuilders.BASE_PROPERTY)
    }

    @Test
    fun playResolvesEachStreamKindStateFollowsThePlayerAndRowsToggle() = runBlocking {
        // An id the lookup does not know: loading ends and nothing is played.
        StationPlaybackHelper.play(HomeStationDto(id = 4242), controller)
        // A failed lookup still ends loading and leaves no current station and no media item.
        assertFalse(NowPlayingState.isLoading)
        assertNull(NowPlayingState.currentStation)
        assertEquals(0, onMain { controller.mediaItemCount })

        // Each pair below holds a station and the URI the player should end up with.
        val s = "$base/streams/"
        listOf(
            HomeStationDto(id = 1001, stationUri = "${s}1001.wav", stationUrl = "${s}1004.wav") to "${s}1001.wav",
            HomeStationDto(id = 1004, stationUrl = "${s}1004.wav") to "${s}1004.wav",
            HomeStationDto(id = 1002, stationUri = "$base/playlists/1002.m3u") to "${s}1002.wav",
            HomeStationDto(id = 1003, stationUrl = "$base/playlists/1003.pls") to "${s}1003.wav",
            HomeStationDto(id = 1003, stationUrl = "$base/playlists/1003.m3u8") to "${s}1003.wav",
            HomeStationDto(id = 1005.0) to "${s}1005.wav",
            // A playlist that cannot be read is played as given.
            HomeStationDto(stationUri = "$base/playlists/9.m3u") to "$base/playlists/9.m3u",
        ).forEachIndexed { i, (station, stream) ->
            StationPlaybackHelper.play(station, controller)
            // For example, 1001 has both fields and stationUri wins. The .m3u, .pls and .m3u8
            // playlists are replaced by the stream inside them. 1005.0 has no URL at all and still
            // ends at 1005.wav.
            assertEquals(stream, onMain { controller.currentMediaItem?.localConfiguration?.uri.toString() })
            assertEquals(station, NowPlayingState.currentStation)
            assertFalse(NowPlayingState.isLoading)
            val stops = shadowOf(app).broadcastIntents.filter { it.action == PlaybackInterop.ACTION_STOP_CAR_PLAYBACK }
            // drop(i) leaves exactly one broadcast only if each play so far sent one. After the
            // third play (i = 2) there are three, and drop(2) keeps one. The failed 4242 play sent
            // none.
            assertEquals(listOf(app.packageName), stops.drop(i).map { it.`package` })
        }
        // A pause from the bar reaches the service's player, and the state shows it.
        onMain { controller.pause() }
        // The state changes through a player callback, so it is polled rather than read at once.
        await { !NowPlayingState.isPlaying }

        // A favourites row's button: another station starts, the playing one pauses, then resumes.
        val row = Station(id = 1006.0, name = "Chart Toppers", stationUri = "${s}1006.wav")
        // Runs on the Main dispatcher and passes the title now playing, so the controller can tell
        // whether the row is the current station.
        fun toggle(isPlaying: Boolean) = runBlocking(Dispatchers.Main) {
            val current = controller.currentMediaItem?.mediaMetadata?.title?.toString()
            coroutineScope { StationPlayPauseController.onTogglePlayPause(this, controller, listOf(row), row, "", current, isPlaying, true) }
        }
        // Not playing: the row's station replaces the current one.
        toggle(false)
        assertEquals("${s}1006.wav", onMain { controller.currentMediaItem?.localConfiguration?.uri.toString() })
        // Playing: the same row pauses it.
        toggle(true)
        assertFalse(onMain { controller.playWhenReady })
        // The count is recorded so the resume can be shown to send no broadcast.
        val sent = shadowOf(app).broadcastIntents.size
        toggle(false)
        // Resumed in place: not started again, so no second car-stop.
        assertTrue(onMain { controller.playWhenReady } && shadowOf(app).broadcastIntents.size == sent)
    }
}
