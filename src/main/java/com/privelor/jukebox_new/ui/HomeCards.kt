/*
 * Renders one home section as one of four card styles: an image banner, a large title beside an
 * image, a large title over a scrollable row of stations, and a library entry. Each card takes its
 * colours from HomeUiDefaults.mode() and its size from the caller's height, scaled by its own
 * factor. Corners, elevation and padding come from shared HomeUiDefaults values. Only the stations
 * card reports user actions, through the play and favorite callbacks the caller passes in.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.networking.models.HomeSectionDto
import com.privelor.jukebox_new.networking.models.HomeStationDto

/** Wide banner: the section image over the banner fallback colour, with the title if there is one. */
@Composable
fun HomeCardImageBanner(section: HomeSectionDto, height: Dp) {
    val mode = HomeUiDefaults.mode()
    // A null title leaves the image without a content description and the card without text.
    val title = section.title?.large
    // Half the given height: a 200.dp height gives a 100.dp banner.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(height * 0.5f),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        color = mode.fallbackBanner,
        elevation = HomeUiDefaults.cardElevation
    ) {
        // BottomStart places the title in the lower left corner, and because the image is drawn
        // first, the title lies over it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
            // With no image URL, only the fallback banner colour of the Surface shows.
            if (section.imageUrl != null) {
                AsyncImage(
                    model = section.imageUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.padding(HomeUiDefaults.cardInnerPadding),
                    style = MaterialTheme.typography.h6.copy(color = mode.textPrimary)
                )
            }
        }
    }
}

/** Large title and subtitle on a gradient, with the section image (or first logo) at the end. */
@Composable
fun HomeCardLargeTitleWithImage(section: HomeSectionDto, height: Dp) {
    val mode = HomeUiDefaults.mode()
    val title = section.title?.large ?: "Untitled section"
    // The small title wins unless it is blank, then the description, else there is no subtitle
    // line. For small = " " and description = "Top picks", the subtitle is "Top picks".
    val subtitle = section.title?.small?.takeIf { it.isNotBlank() }
        ?: section.title?.description?.takeIf { it.isNotBlank() }
    // Shown while loading, on a failed load, and when the model is null.
    val placeholder = painterResource(id = R.drawable.music_demo)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(height * 0.6f),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        elevation = HomeUiDefaults.cardElevation
    ) {
        // Background comes before padding in the chain, so the gradient fills the whole card and
        // only the content is inset.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(mode.withImageGradientStart, mode.withImageGradientEnd)))
                .padding(HomeUiDefaults.cardInnerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text whatever width the spacer and image leave, so a long title
            // wraps instead of pushing the image out.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.h4.copy(color = mode.textPrimary))
                if (subtitle != null) {
                    Text(text = subtitle, style = MaterialTheme.typography.body2.copy(color = mode.subtitle))
                }
            }
            Spacer(modifier = Modifier.width(HomeUiDefaults.contentSpacer))
            // The section image is preferred; without it the first station's logo is used, and
            // with neither the model is null and the placeholder shows. At a 200.dp height, the
            // image is 80.dp square inside a 120.dp card.
            AsyncImage(
                model = section.imageUrl ?: section.stations?.firstOrNull()?.logo,
                contentDescription = title,
                modifier = Modifier
                    .size(height * 0.4f)
                    .clip(RoundedCornerShape(HomeUiDefaults.cardCornerRadius)),
                placeholder = placeholder,
                error = placeholder,
                fallback = placeholder,
                contentScale = ContentScale.Crop
            )
        }
    }
}

/** Large title over a row of the section's stations, each with favorite and play actions. */
@Composable
fun HomeCardLargeTitleStations(
    section: HomeSectionDto,
    height: Dp,
    onPlayStation: (HomeStationDto) -> Unit,
    onFavoriteStation: (HomeStationDto) -> Unit
) {
    val mode = HomeUiDefaults.mode()
    val placeholder = painterResource(id = R.drawable.music_demo)
    // Tiles are about a third of the card width, so two and a bit show before the row scrolls.
    val tileWidth = height * 0.36f
    // Unlike the other cards, this Surface has no fixed height and grows to fit the title and the
    // station row.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        color = mode.fallbackStations,
        elevation = HomeUiDefaults.cardElevation
    ) {
        Column(modifier = Modifier.padding(HomeUiDefaults.cardInnerPadding)) {
            Text(
                text = section.title?.large ?: "Untitled section",
                style = MaterialTheme.typography.h5,
                color = MaterialTheme.colors.onSurface
            )
            Spacer(modifier = Modifier.height(HomeUiDefaults.contentSpacer))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(HomeUiDefaults.contentSpacer)) {
                // A null station list gives an empty row rather than an error.
                items(section.stations.orEmpty()) { station ->
                    Column(modifier = Modifier.width(tileWidth)) {
                        // A square tileWidth wide; at a 200.dp height, each tile is 72.dp.
                        AsyncImage(
                            model = station.logo,
                            contentDescription = station.name,
                            modifier = Modifier
                                .size(tileWidth)
                                .clip(RoundedCornerShape(12.dp)),
                            placeholder = placeholder,
                            error = placeholder,
                            fallback = placeholder,
                            contentScale = ContentScale.Crop
                        )
                        // Limited to one line, so every tile keeps the same height whatever the
                        // length of the name.
                        Text(
                            text = station.name ?: "Unknown station",
                            style = MaterialTheme.typography.body2,
                            color = MaterialTheme.colors.onSurface,
                            maxLines = 1
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The caller decides what favoriting does; this card only reports
                            // which station was tapped.
                            IconButton(onClick = { onFavoriteStation(station) }) {
                                Icon(
                                    imageVector = Icons.Default.FavoriteBorder,
                                    contentDescription = "Add to favorites",
                                    tint = MaterialTheme.colors.onSurface
                                )
                            }
                            // The Play label is a clickable Surface rather than a button, shaped
                            // and coloured by the call-to-action values of the current mode.
                            Surface(
                                modifier = Modifier.clickable { onPlayStation(station) },
                                shape = RoundedCornerShape(HomeUiDefaults.ctaCornerRadius),
                                color = mode.ctaBg,
                                elevation = 2.dp
                            ) {
                                Text(
                                    text = "Play",
                                    modifier = Modifier.padding(
                                        horizontal = HomeUiDefaults.ctaHorizontalPadding,
                                        vertical = HomeUiDefaults.ctaVerticalPadding
                                    ),
                                    style = MaterialTheme.typography.body2.copy(color = mode.ctaText)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The library entry: title and subtitle on the library gradient. */
@Composable
fun HomeCardMyLibrary(section: HomeSectionDto, height: Dp) {
    val mode = HomeUiDefaults.mode()
    // Same subtitle rule as the title-with-image card: a non-blank small title, else a non-blank
    // description, else none.
    val subtitle = section.title?.small?.takeIf { it.isNotBlank() }
        ?: section.title?.description?.takeIf { it.isNotBlank() }
    // 0.4 of the given height, the shortest fixed-height card here: 200.dp gives 80.dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(height * 0.4f),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        elevation = HomeUiDefaults.cardElevation
    ) {
        // Arrangement.Bottom stacks the title and subtitle at the foot of the card, over the
        // vertical gradient.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(mode.libraryGradientStart, mode.libraryGradientEnd)))
                .padding(HomeUiDefaults.cardInnerPadding),
            verticalArrangement = Arrangement.Bottom
        ) {
            // Unlike the other cards, a missing title falls back to "My Library" instead of
            // "Untitled section".
            Text(
                text = section.title?.large ?: "My Library",
                style = MaterialTheme.typography.h5.copy(color = mode.textPrimary)
            )
            if (subtitle != null) {
                Text(text = subtitle, style = MaterialTheme.typography.body2.copy(color = mode.subtitle))
            }
        }
    }
}
