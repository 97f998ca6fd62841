/*
 * Click handler object that keeps a chip's text, scope, context and the query, loading, error and
 * results state holders, and forwards them all to performSearch on each tap.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privelor.jukebox_new.networking.models.HomeStationDto
import kotlinx.coroutines.CoroutineScope

/** Runs the search for the current query text. */
internal class QueryChipSearchAction(
    private val badge: String,
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val results: MutableState<List<HomeStationDto>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The chip text travels as badge, separate from the query state, so performSearch gets
        // both the tapped text and the holder it can write to.
        performSearch(
            scope = scope,
            query = query,
            loading = loading,
            errorMsg = errorMsg,
            results = results,
            context = context,
            badge = badge,
        )
    }
}
