package com.privelor.jukebox_new.ui

/** Default content type of a list item: none. */
object SearchResultDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
