/*
 * Renders one home section as a tall card built around the section's first station. Display
 * strings and image URLs are derived from the section DTO up front. The card then stacks a
 * background image or flat color, a darkening overlay and a content column inside a rounded
 * Surface. Tapping the heart or Play only hands the first station to the caller's callbacks, so
 * favoriting and playback happen elsewhere. With no stations, the heart is not drawn and Play does
 * nothing.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.networking.models.HomeSectionDto
import com.privelor.jukebox_new.networking.models.HomeStationDto

/**
 * Card with a large background image (the section's image, or the first station's logo as a fallback),
 * the section title at the top and the first station's name with favorite and play actions at the bottom.
 */
@Composable
fun HomeCardOneStationLargeBack(
    section: HomeSectionDto,
    height: Dp,
    onPlayStation: (HomeStationDto) -> Unit,
    onFavoriteStation: (HomeStationDto) -> Unit
) {
    // Resolved once per composition and shared by every colored element below: fallback, overlay,
    // text and call-to-action colors.
    val colors = HomeUiDefaults.mode()

    // Falls back to a fixed label when the title or its large variant is null; the same string is
    // used as the content description of both images.
    val name = section.title?.large ?: "Untitled section"
    // A null list and an empty list both give the placeholder name, because firstOrNull returns
    // null on an empty list.
    val stationName = section.stations?.firstOrNull()?.name ?: "Unknown station"
    // May be null, in which case the small logo below shows the placeholder drawable.
    val logoUrl = section.stations?.firstOrNull()?.logo
    // The section image wins. For example, with imageUrl null and a first-station logo present,
    // that logo is also stretched as the background, so the same picture can appear twice.
    val imageUrl = section.imageUrl ?: section.stations?.firstOrNull()?.logo

    // Loaded once and passed as both placeholder and error painter for the small logo.
    val placeHolderImage = painterResource(id = R.drawable.music_demo)

    // The card takes 95% of the given height, so a height of 200.dp gives a 190.dp card.
    Surface(
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        elevation = HomeUiDefaults.cardElevation,
        modifier = Modifier
            .fillMaxWidth()
            .height(height * 0.95f)
    ) {
        // Children draw in order, so background, overlay and content stack bottom to top.
        // Reordering them would hide the text under the image.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

            // Background image
            if (imageUrl != null) {
                // Cropped to fill the card and clipped with the Surface's corner radius so the
                // corners line up. No placeholder is set here, so while loading or on failure only
                // the Surface shows under the overlay.
                AsyncImage(
                    model = imageUrl,
                    contentDescription = name,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(HomeUiDefaults.cardCornerRadius)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Reached only when neither the section image nor a station logo exists, so the
                // card still has a colored body.
                Box(modifier = Modifier.fillMaxSize().background(colors.fallbackSecondary))
            }

            // Dark overlay for legibility
            Box(modifier = Modifier.fillMaxSize().background(colors.overlay))

            // SpaceBetween pins the title group to the top and the action row to the bottom at any
            // card height.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(HomeUiDefaults.cardInnerPadding),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // Top: small station logo + title
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // When logoUrl is null, Coil treats the request as failed and shows the
                    // placeholder drawable instead.
                    AsyncImage(
                        model = logoUrl,
                        contentDescription = name,
                        modifier = Modifier
                            .size(50.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        placeholder = placeHolderImage,
                        error = placeHolderImage,
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.height(HomeUiDefaults.contentSpacer))
                    Text(
                        text = name,
                        style = MaterialTheme.typography.h4.copy(color = colors.textPrimary)
                    )
                }

                // Bottom: station name (marquee) + CTA buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // weight(1f) gives the name all the width the buttons leave free, and
                    // basicMarquee scrolls it when it cannot fit on its single line.
                    Text(
                        text = stationName,
                        modifier = Modifier
                            .weight(1f)
                            .basicMarquee(),
                        style = MaterialTheme.typography.body1.copy(color = colors.captionHigh),
                        maxLines = 1
                    )
                    // Like/favorite
                    section.stations?.firstOrNull()?.let { station ->
                        IconButton(onClick = { onFavoriteStation(station) }) {
                            // Always the outlined heart, whatever the station's current favorite
                            // status.
                            Icon(
                                imageVector = Icons.Default.FavoriteBorder,
                                contentDescription = "Add to favorites",
                                tint = colors.ctaText
                            )
                        }
                    }
                    // This gap stays even when the favorite button is absent.
                    Spacer(modifier = Modifier.width(HomeUiDefaults.contentSpacer))
                    // Play CTA
                    Surface(
                        shape = RoundedCornerShape(HomeUiDefaults.ctaCornerRadius),
                        color = colors.ctaBg,
                        elevation = 2.dp,
                        modifier = Modifier.clickable {
                            // Reads the first station again at click time, so a tap with no
                            // stations is ignored.
                            section.stations?.firstOrNull()?.let(onPlayStation)
                        }
                    ) {
                        // The label uses ctaText, the same color as the heart icon's tint.
                        Text(
                            text = "Play",
                            modifier = Modifier.padding(
                                horizontal = HomeUiDefaults.ctaHorizontalPadding,
                                vertical = HomeUiDefaults.ctaVerticalPadding
                            ),
                            style = MaterialTheme.typography.body2.copy(color = colors.ctaText)
                        )
                    }
                }
            }
        }
    }
}
