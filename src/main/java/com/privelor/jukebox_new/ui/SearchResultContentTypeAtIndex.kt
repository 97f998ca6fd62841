/*
 * Maps a list position to a content type by applying the given function to the station at that
 * position; an out-of-range index throws.
 */
package com.privelor.jukebox_new.ui

import com.privelor.jukebox_new.networking.models.HomeStationDto

class SearchResultContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<HomeStationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
