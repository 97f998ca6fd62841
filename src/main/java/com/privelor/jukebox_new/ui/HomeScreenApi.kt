/*
 * Shows a home feed as a scrolling list of section cards under a translucent header, and loads
 * that feed each time the screen enters composition. Loading first applies locally cached
 * sections, then fetches from the network. Each result, along with the loading and error status,
 * goes both into local Compose state and into the shared HomeFeedStore object. Each card picks a
 * layout from its section's type string, and all cards share the same play and favorite callbacks.
 * The header height and an ad banner depend on a subscription check that starts as unknown.
 */
package com.privelor.jukebox_new.ui

import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.FirebaseFavorites
import com.privelor.jukebox_new.FirebaseTracker
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.RevenueCatHelper
import com.privelor.jukebox_new.data.HomeFeedCache
import com.privelor.jukebox_new.data.HomeFeedStore
import com.privelor.jukebox_new.networking.Networking
import com.privelor.jukebox_new.networking.models.HomeSectionDto
import com.privelor.jukebox_new.networking.models.HomeStationDto
import kotlinx.coroutines.launch

@Composable
fun HomeScreenApi(
    player: Player?,
    navController: NavHostController
) {
    // This scope is tied to the composition, so playback coroutines launched from it are cancelled
    // when HomeScreenApi leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Keyed on scope, player and ctx, so every card gets the same lambda instance across
    // recompositions. Each tap starts a separate coroutine, so quick repeated taps can run
    // playStationCoroutine concurrently.
    val onPlay: (HomeStationDto) -> Unit = remember(scope, player, ctx) {
        { station ->
            scope.launch { playStationCoroutine(station, player, ctx, scope) }
        }
    }

    // added takes priority over any error. The "LOGIN_REQUIRED" code maps to a login prompt, and
    // any other non-null error text is shown as is. With no error text, a generic failure string
    // is shown.
    val onFavorite: (HomeStationDto) -> Unit = remember(ctx) {
        { station ->
            FirebaseFavorites.favoriteStation(station) { added, error ->
                val message = when {
                    added -> ctx.getString(R.string.favorites_added)
                    error == "LOGIN_REQUIRED" -> ctx.getString(R.string.login_required_add_favorites)
                    error != null -> error
                    else -> ctx.getString(R.string.could_not_add)
                }
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    var sections by remember { mutableStateOf<List<HomeSectionDto>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorState by remember { mutableStateOf<String?>(null) }

    // null means the subscription check has not finished yet; until it returns false the screen is
    // laid out as for a subscriber.
    var isPremium by remember { mutableStateOf<Boolean?>(null) }
    // Keyed on Unit, so this runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        isPremium = RevenueCatHelper.isSubscribed()
    }

    LaunchedEffect(Unit) {
        // A missing cache file and a cache with null data both give an empty list; only a
        // non-empty cache is shown straight away.
        val cachedSections = HomeFeedCache.load(ctx)?.data.orEmpty()
        if (cachedSections.isNotEmpty()) {
            sections = cachedSections
            HomeFeedStore.sections = cachedSections
            errorState = null
        }

        isLoading = true
        HomeFeedStore.loading = true
        // The network call is asked to use its own cache only when the local feed cache was empty.
        val result = runCatching {
            // The save runs before the sections are read; a save that fails is skipped, so the
            // fetched sections still count.
            val response = Networking.homeAPI(useCache = cachedSections.isEmpty())
            HomeFeedCache.save(ctx, response)
            response.data.orEmpty()
        }
        // Any failure inside runCatching leaves freshSections empty.
        val freshSections = result.getOrDefault(emptyList())
        // The feed counts as loaded if either source produced sections. For example, 3 cached
        // sections plus a network exception gives loaded = true, so no error is shown and the 3
        // cached sections stay.
        val loaded = cachedSections.isNotEmpty() || freshSections.isNotEmpty()
        FirebaseTracker.logFunnel(
            if (loaded) "home_feed_loaded" else "home_feed_failed",
            mapOf("from_cache" to cachedSections.isNotEmpty().toString(), "fresh_sections" to freshSections.size.toString())
        )
        // The exception is logged even when cached sections hide it from the user.
        result.exceptionOrNull()?.let { FirebaseTracker.logException("home_feed_error", it) }
        // The message is shown only when nothing at all is available. A thrown exception
        // contributes its own message, if it has one. A call that succeeds with no sections, or
        // throws with no message, falls back to the generic load error string.
        val errorMessage = if (loaded) null else result.exceptionOrNull()?.message ?: ctx.getString(R.string.home_load_error)
        // Only a non-empty fresh result replaces what is shown, so a successful but empty response
        // keeps the cached sections.
        if (freshSections.isNotEmpty()) {
            sections = freshSections
            HomeFeedStore.sections = freshSections
        }
        // This also clears any earlier error whenever something loaded, so a stale message cannot
        // outlive a successful refresh.
        errorState = errorMessage
        HomeFeedStore.errorMessage = errorMessage
        // Loading is cleared last, so the spinner item and the error item change in the same
        // recomposition.
        isLoading = false
        HomeFeedStore.loading = false
    }

    // Only a definite false counts as free; both null and true use the shorter header and show no
    // banner.
    val isFree = isPremium == false
    val headerHeight = if (isFree) 142.dp else 86.dp
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scrolled
    // pixel.
    val isListScrolled by remember(listState) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
        }
    }
    // The header's top colour fades to 0.78 alpha once the list leaves its top position, and back
    // to 1 when it returns.
    val headerAlpha by animateFloatAsState(
        targetValue = if (isListScrolled) 0.78f else 1f,
        label = "home_header_alpha"
    )
    // The list scrolls under the overlaid header, so its top padding must follow headerHeight. For
    // a free user it is 142 + 8 = 150dp.
    val contentPadding = PaddingValues(
        top = headerHeight + 8.dp,
        bottom = HomeUiDefaults.screenVerticalPadding + HomeUiDefaults.bottomBarClearance
    )

    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding
        ) {
            // The text comes from HomeFeedStore.errorMessage, which the loader assigns together
            // with errorState.
            if (!isLoading && errorState != null) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = HomeUiDefaults.itemHorizontalPadding,
                                vertical = 8.dp
                            )
                    ) {
                        Text(
                            text = HomeFeedStore.errorMessage.orEmpty(),
                            style = MaterialTheme.typography.body2,
                            color = MaterialTheme.colors.onBackground
                        )
                    }
                }
            }

            // The route carries the section's position in sections; HomeFeedStore.sections is
            // assigned the same list each time sections changes here.
            itemsIndexed(sections) { index, item ->
                HomeSectionCard(
                    dto = item,
                    onClick = { navController.navigate("section/$index") },
                    onPlay = onPlay,
                    onFavorite = onFavorite
                )
            }

            // The spinner is added after the sections, so during a refresh over cached content it
            // appears below them.
            if (isLoading) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp)
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        }

        // Declared after the LazyColumn, so it draws on top of the list. Its gradient runs from
        // the surface colour at headerAlpha down to fully transparent.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colors.surface.copy(alpha = headerAlpha),
                            MaterialTheme.colors.surface.copy(alpha = 0f)
                        )
                    )
                )
        ) {
                Column(
                    modifier = Modifier
                    ) {
                    JukeboxScreenHeader(
                        title = stringResource(R.string.home_title),
                        trailing = {
                            IconButton(onClick = { navController.navigate("localMusic") }) {
                                Icon(Icons.Outlined.FolderOpen, contentDescription = "Yerel müzik")
                            }
                        }
                    )
                    // Ücretsiz kullanıcı için reklam banner'ı
                    if (isFree) {
                        // Shown only when the subscription check returned false.
                        AdBanner(modifier = Modifier.padding(vertical = 8.dp))
                    }
                }
            }
        }
}

/**
 * Picks a card layout from dto.type. A null type becomes the empty string, and it falls to the
 * default layout along with any unknown type. Only the default, one-station and station-list
 * layouts get the play and favorite callbacks. The whole padded card navigates on click.
 */
@Composable
private fun HomeSectionCard(
    dto: HomeSectionDto,
    onClick: () -> Unit,
    onPlay: (HomeStationDto) -> Unit,
    onFavorite: (HomeStationDto) -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = HomeUiDefaults.cardOuterHorizontalPadding,
                vertical = HomeUiDefaults.cardOuterVerticalPadding
            )
            .clickable { onClick() }
    ) {
        // maxWidth is measured inside the outer padding, and each layout receives it to size its
        // content.
        val containerWidth = maxWidth
        when (dto.type ?: "") {
            "IMAGE_BANNER" -> HomeCardImageBanner(dto, containerWidth)
            "LARGE_TITLE_WITH_IMAGE" -> HomeCardLargeTitleWithImage(dto, containerWidth)
            "ONE_STATION_LARGE_BACK" -> HomeCardOneStationLargeBack(dto, containerWidth, onPlay, onFavorite)
            "LARGE_TITLE_STATIONS" -> HomeCardLargeTitleStations(dto, containerWidth, onPlay, onFavorite)
            "MY_LIBRARY" -> HomeCardMyLibrary(dto, containerWidth)
            else -> HomeCardDefault(dto, containerWidth, onPlay, onFavorite)
        }
    }
}
