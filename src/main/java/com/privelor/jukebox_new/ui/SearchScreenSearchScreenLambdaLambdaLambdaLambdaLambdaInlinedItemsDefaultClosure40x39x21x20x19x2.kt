package com.privelor.jukebox_new.ui

import com.privelor.jukebox_new.networking.models.HomeStationDto

class SearchScreenSearchScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure40x39x21x20x19x2(
    private val key: (Any?) -> Any?,
    private val items: List<HomeStationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
