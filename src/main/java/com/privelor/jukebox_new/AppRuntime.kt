/*
 * Holds the application context, which init must set before any read.
 */
package com.privelor.jukebox_new

import android.content.Context

object AppRuntime {
    lateinit var appContext: Context
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
