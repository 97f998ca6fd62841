/*
 * Shows the genre catalog as a grid of image tiles. Each tile opens that genre's song list. On
 * first composition, a single effect shows any cached genres first, then fetches a fresh list and
 * writes it back to the cache. Three state values (the list, a loading flag and an error message)
 * decide which single body row is drawn under the title.
 */
package com.privelor.jukebox_new.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.data.GenreCache
import com.privelor.jukebox_new.networking.Networking
import com.privelor.jukebox_new.networking.UrlBuilders
import com.privelor.jukebox_new.networking.models.GenreItem

@Composable
fun GenreListScreen(
    navController: NavHostController,
) {
    val context = LocalContext.current
    var genres by remember { mutableStateOf<List<GenreItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // With the Unit key this runs once for as long as the screen stays in composition. Cached
    // genres appear immediately, and the network result replaces them only when it is non-empty.
    LaunchedEffect(Unit) {
        val cached = GenreCache.load(context)
        if (!cached.isNullOrEmpty()) {
            genres = cached
            errorMessage = null
        }
        loading = true
        errorMessage = null
        val result = runCatching {
            // The argument tells the call whether usable cached data already exists. The cache is
            // written only when the fetch returns without throwing.
            Networking.genreListAPI(!cached.isNullOrEmpty())
                .also { latest -> GenreCache.save(context, latest) }
        }
        // A failure becomes an empty list. For example, a thrown timeout with five cached genres
        // leaves those five on screen instead of clearing them.
        result.getOrElse {
            emptyList()
        }.also {
            if (it.isNotEmpty()) genres = it
        }
        // exceptionOrNull is null on success, so a good fetch clears the error. A failure with a
        // null message falls back to the generic retry text.
        errorMessage = result.exceptionOrNull()?.let { it.message ?: context.getString(R.string.error_generic_retry) }
        loading = false
    }

    val primary = MaterialTheme.colors.primary

    // The bottom inset adds the bar clearance so the last row can scroll clear of the bottom bar.
    val bottomPadding = HomeUiDefaults.screenVerticalPadding + HomeUiDefaults.bottomBarClearance

    // Adaptive fits as many columns of at least 130dp as the width allows. For example, 300dp of
    // space gives (300+8)/(130+8) = 2 columns, which then share the width.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(130.dp),
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background),
        contentPadding = PaddingValues(
            start = HomeUiDefaults.cardOuterHorizontalPadding,
            top = HomeUiDefaults.screenVerticalPadding,
            end = HomeUiDefaults.cardOuterHorizontalPadding,
            bottom = bottomPadding,
        ),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // maxCurrentLineSpan makes the title take a whole row whatever the column count.
        item(span = { GridItemSpan(maxCurrentLineSpan) }) {
            Text(
                text = stringResource(R.string.genres_title),
                modifier = Modifier.padding(bottom = 16.dp),
                color = primary,
                style = MaterialTheme.typography.h4,
            )
        }
        when {
            // The first matching branch wins. Once any genres are shown, neither the full spinner
            // nor the error row appears. A fetch error with cached data therefore stays hidden. If
            // loading has finished with no genres and no error, no branch matches and only the
            // title is shown.
            loading && genres.isEmpty() -> {
                item(span = { GridItemSpan(maxCurrentLineSpan) }) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(color = primary)
                            Text(
                                text = stringResource(R.string.genres_fetching),
                                color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.body2,
                            )
                        }
                    }
                }
            }
            errorMessage != null && genres.isEmpty() -> {
                item(span = { GridItemSpan(maxCurrentLineSpan) }) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The elvis fallback applies only if errorMessage reads null here, which
                        // the branch condition already rules out on this pass.
                        Text(
                            text = errorMessage ?: stringResource(R.string.error_generic_retry),
                            color = MaterialTheme.colors.error,
                            style = MaterialTheme.typography.body2,
                        )
                    }
                }
            }
            genres.isNotEmpty() -> {
                // The genre name is percent-encoded before being added to the route, so spaces or
                // slashes cannot split the path segment.
                items(genres) { item ->
                    GenreCard(
                        item = item,
                        onClick = {
                            navigateTo(navController, "${Screens.SONGLIST}/" + Uri.encode(item.name))
                        },
                    )
                }
                // Small spinner while a refresh runs with genres already shown.
                if (loading) {
                    // This row spans the full width after the last tile, so it sits below the grid
                    // rather than inside a cell.
                    item(span = { GridItemSpan(maxCurrentLineSpan) }) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = primary)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GenreCard(item: GenreItem, onClick: () -> Unit) {
    val tileShape = RoundedCornerShape(10.dp)
    // The fallback label is used for the image URL, the content description and the caption. The
    // icon lookup below still receives the raw, possibly null, name.
    val name = item.name ?: stringResource(R.string.unknown)
    val imageUrl = UrlBuilders.imageMusicUrl(name)
    // The tile is clipped before clickable, so the touch ripple stays inside the rounded corners.
    // aspectRatio keeps every tile square at its column width.
    Surface(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(tileShape)
            .clickable(onClick = onClick),
        shape = tileShape,
        elevation = 4.dp,
    ) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image fills and crops to the square. If it fails to load, the tile still shows
            // the scrim, icon and name.
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A dark overlay at 47 percent opacity is drawn above the image, so the white icon and
            // text stay readable on bright artwork.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.47f)),
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // contentDescription is null because the name text below already carries the
                // label.
                Icon(
                    imageVector = GenreIcons.iconFor(item.name),
                    contentDescription = null,
                    modifier = Modifier
                        .size(50.dp)
                        .padding(bottom = 8.dp),
                    tint = Color.White,
                )
                Text(
                    text = name,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.subtitle1,
                )
            }
        }
    }
}
