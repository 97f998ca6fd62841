/*
 * Maps a list position to a stable key by applying the key function to the station there.
 */
package com.privelor.jukebox_new.ui

import com.privelor.jukebox_new.networking.models.HomeStationDto

class SearchResultKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<HomeStationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
