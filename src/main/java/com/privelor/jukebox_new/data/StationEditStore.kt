package com.privelor.jukebox_new.data

/** The saved station the `editStation` route opens. */
object StationEditStore {
    var stationToEdit: Station? = null
}
