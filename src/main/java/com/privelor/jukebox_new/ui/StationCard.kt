/*
 * Draws one station as a fixed 200 by 160 dp clickable card, with a logo row on top and the
 * station title below it. The logo row shows either a network image or a round tile with the
 * title's first character. A heart button sits in the top-right corner of that row. The heart's
 * state comes from collecting FavoritesManager.favorites, so the card recomposes whenever that set
 * changes. Tapping the heart toggles the station through the same stationKey, while tapping
 * anywhere else on the card calls the caller's onClick.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.data.FavoritesManager
import com.privelor.jukebox_new.data.Station

/**
 * Has no state of its own. Everything shown comes from station and from the collected favorites
 * set.
 */
@Composable
fun StationCard(station: Station, onClick: () -> Unit) {
    // A null name becomes "Unknown station", so the title text, the image description and the
    // letter tile always have a string to show.
    val title = station.name ?: "Unknown station"
    // The same local drawable serves as both the error image and the fallback image for the
    // network logo.
    val placeholder = painterResource(id = R.drawable.music_demo)
    val shape = RoundedCornerShape(12.dp)

    // The surface is mostly see-through (surface colour at 0.06 alpha) and sits on a faint border
    // with the same 12 dp corner radius as shape, so the outline follows the clipped corners.
    Surface(
        modifier = Modifier
            .size(200.dp, 160.dp)
            .clickable(onClick = onClick)
            .border(
                width = 1.dp,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.04f),
                shape = RoundedCornerShape(12.dp)
            ), // frosted border (theme-aware)
        shape = shape,
        color = MaterialTheme.colors.surface.copy(alpha = 0.06f),
        elevation = 6.dp
    ) {
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Observe favorites and show the right icon state
            val favoriteSet by FavoritesManager.favorites.collectAsState(initial = emptySet())
            // The key must come from the same stationKey call that toggleFavorite receives below,
            // or the icon would never match the stored state. Until the flow emits, the initial
            // empty set shows every card as not favourite.
            val isFavorite = favoriteSet.contains(FavoritesManager.stationKey(station))

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Only a non-null logoUrl reaches Coil. If the load fails, the placeholder is
                // drawn at 88 dp with the image cropped to fill.
                if (station.logoUrl != null) {
                    // Use Coil AsyncImage for network logos (falls back to local placeholder)
                    AsyncImage(
                        model = station.logoUrl,
                        contentDescription = title,
                        modifier = Modifier
                            .size(88.dp)
                            .align(Alignment.CenterStart)
                            .clip(RoundedCornerShape(10.dp)),
                        error = placeholder,
                        fallback = placeholder,
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // fallback local circular tile when no network logo is provided
                    Surface(
                        modifier = Modifier
                            .size(72.dp)
                            .align(Alignment.CenterStart),
                        shape = CircleShape,
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.06f),
                        elevation = 0.dp
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // Shows only the first character of the title, so "Jazz FM" appears as
                            // "J".
                            Text(text = title.take(1), style = MaterialTheme.typography.h6)
                        }
                    }
                }

                // favorite toggle top-right
                IconButton(onClick = {
                    FavoritesManager.toggleFavorite(
                        FavoritesManager.stationKey(station)
                    )
                },
                    modifier = Modifier.align(Alignment.TopEnd),) {
                    // A favourite shows the filled amber heart described as "Unfavorite", and a
                    // non-favourite shows the grey outline described as "Favorite", so the
                    // description names the action a tap will take.
                    if (isFavorite) {
                        Icon(
                            imageVector = Icons.Default.Favorite,
                            contentDescription = "Unfavorite",
                            tint = Color(0xFFFFC107)
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.FavoriteBorder,
                            contentDescription = "Favorite",
                            tint = Color.Gray
                        )
                    }
                }
            }

            // Puts a 10 dp gap between the logo row and the title.
            Spacer(modifier = Modifier.height(10.dp))
            // The title is capped at two lines inside the fixed-height card.
            Text(
                text = title,
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.body2,
                maxLines = 2
            )
        }
    }
}
