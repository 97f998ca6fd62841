package com.privelor.jukebox_new.ui

// Resolves the content type of the list entry at the given position
class QueryChipContentTypeAtIndex(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
