package com.privelor.jukebox_new.data

import com.privelor.jukebox_new.networking.models.HomeStationDto

/** The last search, so the Search tab shows it again when reopened. */
object SearchStore {
    var lastQuery: String = ""
    var lastResults: List<HomeStationDto> = emptyList()
    var lastErrorMsg: String? = null
}
