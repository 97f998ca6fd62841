/*
 * Describes one station, used both in a section's station list and as the response's own home
 * station.
 */
package com.privelor.jukebox_new.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the three snake_case JSON keys through SerializedName, and id and br are typed Any so
 * they accept any JSON value type.
 */
data class HomeStationDto(
    val id: Any? = null,
    val name: String? = null,
    val ct: String? = null,
    val br: Any? = null,
    val logo: String? = null,
    val mt: String? = null,
    val genre: String? = null,
    val keyShaStation: String? = null,
    @SerializedName("station_uri") val stationUri: String? = null,
    @SerializedName("station_url") val stationUrl: String? = null,
    @SerializedName("station_external_id") val stationExternalId: String? = null,
)
