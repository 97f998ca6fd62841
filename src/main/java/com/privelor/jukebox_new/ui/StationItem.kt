/*
 * Draws one station as a tappable card: a 48 dp rounded logo loaded by Coil, the station name and,
 * when present, its current track in a lighter caption, then a play icon. A tap anywhere on the
 * card launches playStationCoroutine in the caller's scope with the station, player and context; a
 * null player is forwarded unchanged. The fallbackArt painter is shown both when the logo fails to
 * load and when the logo value is null.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.privelor.jukebox_new.networking.models.HomeStationDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One station row: logo, name and current track; a tap plays the station. */
@Composable
fun StationItem(
    modifier: Modifier = Modifier,
    station: HomeStationDto,
    fallbackArt: Painter,
    context: Context,
    coroutineScope: CoroutineScope,
    player: Player?
) {
    // The caller's modifier comes first, then fillMaxWidth and the click; the surface is drawn at
    // 90% opacity.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable { coroutineScope.launch { playStationCoroutine(station, player, context, coroutineScope) } },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colors.surface.copy(alpha = 0.9f)
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Crop fills the 48 dp square and cuts the overflow, then clip rounds the corners to 8
            // dp.
            AsyncImage(
                model = station.logo,
                contentDescription = station.name,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp)),
                error = fallbackArt,
                fallback = fallbackArt,
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the logo, spacer and icon,
            // which keeps the icon at the end; maxLines 1 holds each text to a single line.
            Column(modifier = Modifier.weight(1f)) {
                // A null name shows "Unknown station".
                Text(
                    text = station.name ?: "Unknown station",
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.body1,
                    maxLines = 1
                )
                // The track line is left out when ct is null, so the row shows only the name.
                if (station.ct != null) {
                    Text(
                        text = station.ct,
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.caption,
                        maxLines = 1
                    )
                }
            }
            // The icon has no click of its own; the whole card is the tap target.
            Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = MaterialTheme.colors.primary)
        }
    }
}
