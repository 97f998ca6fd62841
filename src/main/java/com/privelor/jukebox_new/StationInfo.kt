package com.privelor.jukebox_new

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.privelor.jukebox_new.data.Station

/**
 * Station-wide hooks: the callback run after a favourite is written or removed (the Favorites
 * screen reloads in it), and sharing a station.
 */
object StationInfo {
    private var favoriteStateCallback: (() -> Unit)? = null

    val onStationFavoriteState: (() -> Unit)?
        get() = favoriteStateCallback

    fun setOnStationFavoriteState(callback: (() -> Unit)?) {
        favoriteStateCallback = callback
    }

    // Opens the share sheet with the station's name and its stream address.
    fun shareStation(station: Station, context: Context, chooserTitle: String?) {
        val address = station.stationUri ?: station.stationUrl ?: station.streamUrl
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, station.name)
            putExtra(Intent.EXTRA_TEXT, listOfNotNull(station.name, address).joinToString("\n"))
        }
        val chooser = Intent.createChooser(send, chooserTitle)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
