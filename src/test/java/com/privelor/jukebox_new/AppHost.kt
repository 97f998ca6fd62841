package com.privelor.jukebox_new

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.stubs.api.ApiServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's part of a start: the API replacement, the API setting, and PlaybackService bindable. */
object AppHost {
    private var service: ServiceController<PlaybackService>? = null

    fun start() {
        System.setProperty(UrlBuilders.BASE_PROPERTY, ApiServer.start())
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Android creates the service and hands its binder to whoever binds the session action.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    fun stop() {
        service?.destroy()
        ApiServer.stop()
    }
}

/** Runs [block] on the main thread and returns its result. */
fun <T> onMain(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

/** Waits up to ten seconds of real time, polling, until [check] holds. */
fun await(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        assertTrue(System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
