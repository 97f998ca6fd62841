/*
 * Top-level home payload with a list of sections and one separate home station.
 */
package com.privelor.jukebox_new.networking.models

data class HomeResponse(
    val data: List<HomeSectionDto>? = null,
    val homeStation: HomeStationDto? = null,
)
