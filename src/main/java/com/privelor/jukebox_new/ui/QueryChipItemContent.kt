/*
 * Renders one suggested-query chip in a lazy list: the item function casts the entry at the given
 * position to a query string and draws it as a rounded, raised surface labelled by a
 * QueryChipLabel. A tap runs a QueryChipSearchAction built from that query, the coroutine scope,
 * the context and the four state holders passed to the constructor. Every chip therefore writes
 * its search's query text, loading flag, error message and results into the same shared holders.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.privelor.jukebox_new.networking.models.HomeStationDto
import kotlinx.coroutines.CoroutineScope

class QueryChipItemContent(val items: List<Any?>, val scope: CoroutineScope, val context: Context,
                    val queryState: MutableState<String>,
                    val loadingState: MutableState<Boolean>,
                    val errorMsgState: MutableState<String>,
                    val resultsState: MutableState<List<HomeStationDto>>,
                    val textColor: Color) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Each entry must be a non-null String; any other value makes this cast throw, and the
        // index must lie within items.
        val query: String = items[index] as String
        // Click handler for this entry, kept across recompositions
        val onClick = remember(scope, context, query) {
            // The action is rebuilt only when scope, context or query changes from the last
            // composition; the four state holders are handed through as they are.
            QueryChipSearchAction(query, scope, queryState,
                loadingState, errorMsgState, resultsState, context)
        }
        // The 18 dp corners and 2 dp elevation match AssistChip; the label brings its own padding
        // instead of a wrapping Box.
        Surface(
            modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(18.dp),
            // Surface colour of the current theme
            color = MaterialTheme.colors.surface, elevation = 2.dp,
            content = QueryChipLabel(query, textColor)
        )
    }
}
