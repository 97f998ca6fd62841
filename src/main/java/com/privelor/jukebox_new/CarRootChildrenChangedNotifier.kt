package com.privelor.jukebox_new

import kotlinx.coroutines.CoroutineScope

/**
 * Tells browsing clients that the children of the root node changed.
 */
internal class CarRootChildrenChangedNotifier(
    private val service: CarAutoBrowsableService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.notifyChildrenChanged("root")
    }
}
