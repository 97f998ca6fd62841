/*
 * Renders one home section as a tall card. It stacks a cropped background image (or a solid
 * fallback colour), a translucent overlay, and then text and actions. The text is a caption, the
 * section title and an optional subtitle, and the actions are a favourite button and a Play pill.
 * Colours come from HomeUiDefaults.mode() and sizes from HomeUiDefaults constants. Both actions
 * target only the section's first station and are passed out through onPlayStation and
 * onFavoriteStation, so the composable holds no state of its own.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.privelor.jukebox_new.networking.models.HomeSectionDto
import com.privelor.jukebox_new.networking.models.HomeStationDto

@Composable
fun HomeCardDefault(
    section: HomeSectionDto,
    cardHeight: Dp,
    onPlayStation: (HomeStationDto) -> Unit,
    onFavoriteStation: (HomeStationDto) -> Unit
) {
    val mode = HomeUiDefaults.mode()
    // Prefers the section image and otherwise uses the first station's logo. It is null when both
    // are missing or stations is null or empty, and then the plain fallback box is drawn instead.
    val backgroundUrl = section.imageUrl ?: section.stations?.firstOrNull()?.logo

    val title = section.title?.large ?: "Untitled section"
    // Uses the small title unless it is null or blank, then falls back to the description under
    // the same rule. For example, small = " " and description = "Jazz" gives "Jazz". If both fail,
    // subtitle is null and no subtitle Text is emitted.
    val subtitle = section.title?.small?.takeIf { it.isNotBlank() }
        ?: section.title?.description?.takeIf { it.isNotBlank() }

    // The card is drawn 10% taller than the requested height, so a cardHeight of 200.dp yields a
    // 220.dp surface.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight * 1.1f),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        elevation = HomeUiDefaults.cardElevation
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            if (backgroundUrl != null) {
                // The image is clipped to the same corner radius as the Surface so its cropped
                // corners follow the card shape. The title serves as its content description.
                AsyncImage(
                    model = backgroundUrl,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(HomeUiDefaults.cardCornerRadius)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(mode.fallbackPrimary)
                )
            }

            // Box draws children in declaration order, so this overlay always sits above whichever
            // background was chosen and below the text column.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(mode.overlay)
            )

            // SpaceBetween pins the caption to the top edge and pushes the title block to the
            // bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(HomeUiDefaults.cardInnerPadding),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Current",
                    style = MaterialTheme.typography.caption.copy(color = mode.captionHigh)
                )

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.h5.copy(color = mode.textPrimary)
                    )
                    if (subtitle != null) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.body2.copy(color = mode.subtitle)
                        )
                    }

                    Spacer(modifier = Modifier.height(HomeUiDefaults.contentSpacer))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The favourite button exists only when there is at least one station.
                        // With no stations, the row shows just the Play pill.
                        section.stations?.firstOrNull()?.let { station ->
                            IconButton(onClick = { onFavoriteStation(station) }) {
                                Icon(
                                    imageVector = Icons.Default.FavoriteBorder,
                                    contentDescription = "Add to favorites",
                                    tint = mode.ctaText
                                )
                            }
                        }

                        // The Play pill is always shown. Its click looks up the first station when
                        // tapped and does nothing if stations is null or empty.
                        Surface(
                            modifier = Modifier.clickable {
                                section.stations?.firstOrNull()?.let { onPlayStation(it) }
                            },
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
                                color = mode.ctaText
                            )
                        }
                    }
                }
            }
        }
    }
}
