/*
 * Initialises AppRuntime with the application at process start, before activities and services are
 * created.
 */
package com.privelor.jukebox_new

import android.app.Application

class JukeboxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppRuntime.init(this)
    }
}
