/*
 * Draws a chip's text in the caption style and the given colour, padded 12 dp sideways and 8 dp
 * vertically; QueryChipItemContent passes an instance as its Surface content.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class QueryChipLabel(
    private val badge: String,
    private val textColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = badge,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = textColor,
            style = MaterialTheme.typography.caption,
        )
    }
}
