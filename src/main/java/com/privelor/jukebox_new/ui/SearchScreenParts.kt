/*
 * Small building blocks and handlers for the search screen: a rounded clickable chip, a header
 * line with the query and the result count, a more-options icon, and two plain functions that play
 * or favourite a station outside any composable. The chip and header draw with the theme's surface
 * and onSurface colours. The handlers report back only through playback or a short toast.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.privelor.jukebox_new.FirebaseFavorites
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.networking.models.HomeStationDto
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Rounded query chip on the theme surface. */
@Composable
fun AssistChip(onClick: () -> Unit, label: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colors.surface,
        elevation = 2.dp
    ) {
        // The label is padded 12 dp sideways and 8 dp vertically, the same as QueryChipLabel's own
        // padding.
        Box(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { label() }
    }
}

/** "Results for" line with the result count; the count is left out while the search runs. */
@Composable
fun SearchResultsHeader(query: String, count: Int, skeleton: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the query text all the width left beside the count, which pushes the
        // count to the end of the row.
        Text(
            text = "Results for \"$query\"",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colors.onSurface,
            style = MaterialTheme.typography.subtitle1
        )
        // With skeleton true the count is hidden; otherwise, e.g., count 12 shows "12 stations" at
        // 70% opacity.
        if (!skeleton) {
            Text(
                text = "$count stations",
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.caption
            )
        }
    }
}

@Composable
fun stationMoreIcon() {
    Icon(Icons.Default.MoreVert, contentDescription = "More")
}

/** Starts the station from a click handler, outside any composition scope. */
fun playStation(player: Player?, station: HomeStationDto, context: Context) {
    // Each call makes a new MainScope, so the coroutine runs on the main dispatcher and passes
    // itself as the scope argument; a null player is forwarded as it is.
    MainScope().launch { playStationCoroutine(station, player, context, this) }
}

/** A result's more action: saves the station to the user's favourites and says how it went. */
fun favoriteStation(station: HomeStationDto, context: Context) {
    FirebaseFavorites.favoriteStation(station) { added, error ->
        val message = when {
            // Same choice as in SearchResultItemContent: success, then the "LOGIN_REQUIRED" code,
            // then the error text, and could_not_add when the error is null.
            added -> context.getString(R.string.favorites_added)
            error == "LOGIN_REQUIRED" -> context.getString(R.string.login_required_add_favorites)
            else -> error ?: context.getString(R.string.could_not_add)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
