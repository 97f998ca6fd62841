package com.privelor.jukebox_new.ui

/** Default content type of a list item: none. */
object SearchScreenSearchScreenLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure40x39x21x20x19x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
