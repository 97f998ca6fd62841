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
                    val queryDelegate: MutableState<String>,
                    val loadingDelegate: MutableState<Boolean>,
                    val errorMsgDelegate: MutableState<String>,
                    val resultsDelegate: MutableState<List<HomeStationDto>>,
                    val textColor: Color) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int
    ) {
        val query: String = items.get(index) as String
        var shape = RoundedCornerShape(18.dp)

        // Surface colour of the current theme
        var backgroundColor = MaterialTheme.colors.surface
        var modifier1 = Modifier
        // Click handler for this entry, kept across recompositions
        var onClick = remember(scope, context, query) {
            QueryChipSearchAction(query, scope, queryDelegate,
                loadingDelegate, errorMsgDelegate, resultsDelegate, context)
        }
        var borderThickness = 2.dp
        Surface(
            modifier = modifier1.clickable(onClick = onClick), shape = shape,
            color = backgroundColor, elevation = borderThickness,
            content = QueryChipLabel(query, textColor)
        )
    }
}
