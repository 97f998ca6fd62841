package com.privelor.jukebox_new.player

import android.content.Context
import android.content.Intent

object PlaybackInterop {
    /** The action CarAutoBrowsableService's stop receiver listens for. */
    const val ACTION_STOP_CAR_PLAYBACK = "com.privelor.jukebox_new.action.STOP_CAR_PLAYBACK"

    // The car service's receiver is not exported, so the broadcast is addressed to this app only.
    fun requestCarStop(context: Context) {
        context.sendBroadcast(Intent(ACTION_STOP_CAR_PLAYBACK).setPackage(context.packageName))
    }
}
