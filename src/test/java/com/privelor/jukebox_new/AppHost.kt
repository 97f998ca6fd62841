package com.privelor.jukebox_new

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.stubs.api.ApiServer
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
