/*
 * Renders a full-screen view of one home section. A cropped background image sits under a
 * dark-to-clear top gradient, with a header row holding a back button and the title, an optional
 * caption, and a rounded translucent panel that lists the section's stations. Header values are
 * worked out on each composition from the section's nullable fields, with text fallbacks. Each
 * station row is drawn by StationItem. Every row receives the same fallback artwork, context,
 * remembered coroutine scope and possibly null player. The back button pops the nav controller's
 * back stack.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.networking.models.HomeSectionDto

/**
 * Shows the stations that belong to a specific home [HomeSectionDto].
 */
@Composable
fun SectionDetailScreen(
    section: HomeSectionDto,
    player: Player?,
    navController: NavHostController
) {
    // The scope survives recompositions and is bound to this composable's lifetime, so coroutines
    // launched from station rows are cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Resolved once here and handed to every row, so rows without their own logo share one
    // painter.
    val fallbackArt = painterResource(R.drawable.music_demo)

    // Falls back to the first station's logo when the section has no image of its own.
    val headerImage = section.imageUrl ?: section.stations?.firstOrNull()?.logo
    // Only the large title feeds the header, and it also serves as the image's content
    // description. A null title or null large text gives the literal placeholder.
    val headerTitle = section.title?.large ?: "Untitled section"
    // Small text wins, then description, and blank values count as missing. With small = "" and
    // description = "Live" the caption is "Live". If both are null or blank the result is null and
    // no caption is drawn.
    val headerDescription = section.title?.small.takeUnless { it.isNullOrBlank() }
        ?: section.title?.description.takeUnless { it.isNullOrBlank() }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(MaterialTheme.colors.background), contentAlignment = Alignment.TopStart) {
        // When neither the section nor its first station supplies an image, both the picture and
        // the gradient overlay are skipped, leaving the plain background colour.
        if (headerImage != null) {
            AsyncImage(model = headerImage,
                contentDescription = headerTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Starts at 35% black at the top and fades to transparent, darkening the area behind
            // the white back icon and title.
            Box(modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f),
                    Color.Transparent)))
            )
        }

        // Declared after the image in the same Box, so it is drawn on top of it.
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = Color.White
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = headerTitle,
                    style = MaterialTheme.typography.h5.copy(color = Color.White)
                )
            }

            if (headerDescription != null) {
                Text(text = headerDescription,
                    style = MaterialTheme.typography.caption.copy(color = Color.White.copy(alpha = 0.9f))
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // weight(1f) gives the panel all the height left after the header, caption and spacer,
            // so the LazyColumn has a bounded height to scroll within.
            Surface(modifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colors.surface.copy(alpha = 0.06f)
            ) {
                // The bottom content padding adds HomeUiDefaults.bottomBarClearance of empty space
                // after the last row, so the list can scroll that far past it.
                LazyColumn(modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                    contentPadding = PaddingValues(bottom = HomeUiDefaults.bottomBarClearance),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A null station list yields an empty panel instead of failing.
                    val stations = section.stations.orEmpty()
                    // With a null key, rows are identified by position, so any per-row state
                    // follows the index rather than the station if the list order changes.
                    items(count = stations.size, key = null, contentType = { null }) { index ->
                        val station = stations[index]
                        StationItem(modifier = Modifier.padding(horizontal = 4.dp),
                            station = station,
                            fallbackArt = fallbackArt,
                            context = context,
                            coroutineScope = scope,
                            player = player
                        )
                    }
                }
            }
        }
    }
}
