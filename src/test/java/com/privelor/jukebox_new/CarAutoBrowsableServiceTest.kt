package com.privelor.jukebox_new

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.player.PlaybackInterop
import com.privelor.jukebox_new.stubs.api.ApiServer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CarAutoBrowsableServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var service: CarAutoBrowsableService

    private fun field(name: String) = CarAutoBrowsableService::class.java.getDeclaredField(name).apply { isAccessible = true }

    // What the car's own player holds; with [playing], only while it is set to play.
    private fun carStream(playing: Boolean = false) = onMain {
        (field("player").get(service) as ExoPlayer?)?.takeIf { !playing || it.playWhenReady }?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    @After
    fun tearDown() {
        onMain { service.onDestroy() }
        ApiServer.stop()
        System.clearProperty(UrlBuilders.BASE_PROPERTY)
    }

    @Test
    fun headUnitBrowsesPlaysSearchesReplaysAndStops() {
        AppRuntime.init(app)
        val base = ApiServer.start()
        System.setProperty(UrlBuilders.BASE_PROPERTY, base)
        // The feed answers late, so the head unit browses before it has loaded.
        ApiServer.slowHome = true
        // The session's callbacks stand for the head unit's transport controls.
        lateinit var session: MediaSessionCompat.Callback
        service = onMain {
            Robolectric.buildService(CarAutoBrowsableService::class.java).create().get().also {
                session = field("sessionCallback").get(it) as MediaSessionCompat.Callback
                // In the same main-thread turn as onCreate, so the feed has not loaded yet.
                session.onPlayFromMediaId("1004.0", Bundle())
            }
        }
        val cn = ComponentName(app, CarAutoBrowsableService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(cn, onMain { service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)) })
        val connected = CompletableFuture<Unit>()
        val browser = onMain {
            MediaBrowserCompat(app, cn, object : MediaBrowserCompat.ConnectionCallback() {
                override fun onConnected() { connected.complete(Unit) }
            }, null).apply { connect() }
        }
        connected.get(10, TimeUnit.SECONDS)
        fun children(parent: String): List<String?> {
            val latest = AtomicReference<List<String?>>(emptyList())
            onMain {
                browser.subscribe(parent, object : MediaBrowserCompat.SubscriptionCallback() {
                    override fun onChildrenLoaded(parentId: String, items: MutableList<MediaBrowserCompat.MediaItem>) {
                        latest.set(items.map { it.mediaId })
                    }
                })
            }
            await { latest.get().isNotEmpty() }
            return latest.get()
        }
        assertEquals(
            listOf("Radio tonight.Live from around the world", "Jazz Evenings.Smooth and cool", "Station of the day.Rock", "Popular now.Most played", "Classical and more"),
            children("root"),
        )
        assertEquals(listOf("1001.0", "1002.0", "1012.0"), children("Jazz Evenings.Smooth and cool"))
        await { carStream() == "$base/streams/1004.wav" }

        onMain { session.onPlayFromMediaId("1001.0", Bundle()) }
        await { carStream() == "$base/streams/1001.wav" }
        // A pause shows on the head unit, and one play/pause press, sent down then up through the session, plays again.
        val carSession = onMain { field("mediaSession").get(service) as MediaSessionCompat }
        val controller = carSession.controller
        onMain { session.onPause() }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, onMain { controller.playbackState.state })
        // The system hands a press to the session's binder; Robolectric's controllers send it nowhere.
        val binder = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(carSession.mediaSession)
        val send = binder.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java, Intent::class.java, Int::class.java, ResultReceiver::class.java)
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            send.invoke(binder, "car", 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(it, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)), 0, null)
        }
        // The player reaches ready on the device clock; then past the session's own double-tap wait, after which
        // it would toggle a second time.
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        await { idle(10); onMain { controller.playbackState.state } == PlaybackStateCompat.STATE_PLAYING }
        idle(ViewConfiguration.getDoubleTapTimeout() + 100L)
        assertEquals("$base/streams/1001.wav", carStream(playing = true))
        // The spoken search's first result is the .pls station; after a pause a plain play replays it.
        onMain { session.onPlayFromSearch("rock", Bundle()) }
        await { carStream() == "$base/streams/1003.wav" }
        onMain { session.onPause(); session.onPlay() }
        await { carStream(playing = true) == "$base/streams/1003.wav" }

        PlaybackInterop.requestCarStop(app)
        await { carStream() == null }
    }
}
