package com.privelor.jukebox_new.data

import com.privelor.jukebox_new.networking.models.HomeStationDto

/**
 * A station as saved in the user's favourites. Every field has a default so the database can
 * build it with no arguments; id and br keep whatever JSON type they came with.
 */
data class Station(
    var id: Any? = null,
    var tdId: String? = null,
    var name: String? = null,
    var ct: String? = null,
    var br: Any? = null,
    var stationUri: String? = null,
    var logo: String? = null,
    var logoUrl: String? = null,
    var stationUrl: String? = null,
    var streamUrl: String? = null,
    var genre: String? = null,
) {
    var keyShaStation: String? = null

    // Whole numbers read back as doubles (1.0) are written without the fraction.
    fun idAsString(): String? = asText(id)

    fun brAsString(): String? = asText(br)

    fun displayLogo(): String? = logoUrl?.takeIf { it.isNotBlank() } ?: logo?.takeIf { it.isNotBlank() }

    private fun asText(value: Any?): String? = when (value) {
        null -> null
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        is Float -> if (value % 1f == 0f) value.toLong().toString() else value.toString()
        else -> value.toString().ifEmpty { null }
    }
}

fun Station.toHomeStationDto(): HomeStationDto = HomeStationDto(
    id = id,
    name = name,
    ct = ct,
    br = br,
    logo = displayLogo(),
    genre = genre,
    keyShaStation = keyShaStation,
    stationUri = stationUri?.takeIf { it.isNotBlank() } ?: streamUrl,
    stationUrl = stationUrl,
)

fun HomeStationDto.toStation(): Station = Station(
    id = id,
    tdId = null,
    name = name,
    ct = ct,
    br = br,
    stationUri = stationUri,
    logo = logo,
    logoUrl = logo,
    stationUrl = stationUrl,
    streamUrl = stationUri,
    genre = genre,
).also { it.keyShaStation = keyShaStation }
