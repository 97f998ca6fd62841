package com.privelor.jukebox_new.networking

import java.net.URI
import java.net.URLEncoder

/**
 * The API's addresses. Where the API lives is one setting, the system property `jukebox.api.base`
 * (e.g. `http://127.0.0.1:8080`): runs and tests point it at the local API replacement.
 */
object UrlBuilders {
    const val BASE_PROPERTY = "jukebox.api.base"
    private const val DEFAULT_BASE = "https://api.station-lookup.example"

    fun base(): String = (System.getProperty(BASE_PROPERTY) ?: DEFAULT_BASE).trimEnd('/')

    /** Moves a fixed address onto the configured base when the setting is set; otherwise keeps it. */
    fun rebase(url: String): String {
        if (System.getProperty(BASE_PROPERTY) == null) return url
        val uri = URI(url)
        return base() + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun home() = "${base()}/home"

    fun genrePrimary() = "${base()}/genres/primary"

    // The same shape the car's fixed search address has.
    fun search(keywords: String, index: Int, limit: Int) =
        "${base()}/search?search=${enc(keywords)}&limitX=$index,$limit"

    fun geniusLyrics(query: String) = "${base()}/lyrics/search?q=${enc(query)}"

    fun genreStationsList(genreName: String, offset: Int, limit: Int) =
        "${base()}/genres/stations?genre=${enc(genreName)}&offset=$offset&limit=$limit"

    fun addStation() = "${base()}/user/stations/add"

    fun deleteStation() = "${base()}/user/stations/delete"

    fun userStations() = "${base()}/user/stations"

    fun imageMusicUrl(name: String) = "${base()}/images/${enc(name)}.png"
}
