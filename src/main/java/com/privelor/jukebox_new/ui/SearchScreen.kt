/*
 * Renders a station search page: a text field and a row of preset chips both feed runSearch, which
 * fetches stations through Networking.searchAPI in a coroutine and writes the outcome into Compose
 * state and into SearchStore. SearchStore seeds the query, results and error when the screen first
 * composes, so a finished search reappears after the screen is left and shown again. Below the
 * controls, the state picks one of five bodies: loading, error, an empty-field prompt, a
 * zero-result header, or a header followed by one SearchStationRow per result. Each row passes its
 * station to playStation or favoriteStation.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.data.SearchStore
import com.privelor.jukebox_new.networking.Networking
import com.privelor.jukebox_new.networking.models.HomeStationDto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(player: Player?) {
    // The scope is tied to this composable, so leaving the composition cancels any search still in
    // flight. That search then never writes SearchStore, which keeps the emptied results and null
    // error that runSearch set before launching.
    val scope = rememberCoroutineScope()
    // Context is captured here because the coroutine below cannot call stringResource, which only
    // works during composition.
    val context = LocalContext.current
    val primaryText = MaterialTheme.colors.onSurface
    // Secondary text is the on-surface colour at 70% opacity, used for the unfocused border, the
    // label and captions.
    val secondaryText = MaterialTheme.colors.onSurface.copy(alpha = 0.7f)
    // Tile tint for the empty-field prompt: black at 8% alpha on a light theme, white at 12% on a
    // dark one.
    val tileSurface =
        if (MaterialTheme.colors.isLight) Color.Black.copy(alpha = 0.08f)
        else Color.White.copy(alpha = 0.12f)

    // Use SearchStore to restore last state
    var query by remember { mutableStateOf(SearchStore.lastQuery) }
    // These initial values are read only when the state is first created. Later writes to
    // SearchStore do not flow back into them; runSearch updates both sides itself.
    var results by remember { mutableStateOf(SearchStore.lastResults) }
    // Not restored from SearchStore, so the screen always opens outside the loading state.
    var isSearching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(SearchStore.lastErrorMsg) }
    // Handle to the in-flight search so runSearch can cancel it; null before the first search.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // Chip labels double as search terms. Each localized string is sent to runSearch as is, so the
    // preset queries change with the device language.
    val defaultQueries = listOf(
        stringResource(R.string.badge_top_hits),
        stringResource(R.string.badge_pop),
        stringResource(R.string.badge_rock),
        stringResource(R.string.badge_hip_hop),
        stringResource(R.string.badge_news),
        stringResource(R.string.badge_hindi),
        stringResource(R.string.badge_punjabi),
        stringResource(R.string.badge_edm),
    )

    val searchFieldLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.search_field_label))
    }
    val searchFieldPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.search_field_placeholder))
    }

    // Defaults to the field's current text; chips pass their own label instead. Example: "  rock "
    // is trimmed to "rock", written back into the field and searched, while "   " returns without
    // touching any state.
    fun runSearch(q: String = query) {
        val term = q.trim()
        if (term.isBlank()) return
        query = term
        isSearching = true
        // Clearing the old outcome first lets the loading branch show at once. SearchStore is
        // cleared too, so stale results are not restored if this search never finishes.
        error = null
        results = emptyList()
        SearchStore.lastErrorMsg = null
        SearchStore.lastResults = emptyList()
        // A newer search cancels the one still running, so an earlier reply never lands last.
        searchJob?.cancel()
        searchJob = scope.launch {
            // runCatching also catches coroutine cancellation, which is why the handler rethrows
            // it. A cancelled search then skips every write below and leaves the state to
            // whichever search replaced it.
            val list = runCatching { Networking.searchAPI(term, 0, 50) }
                .getOrElse {
                    if (it is CancellationException) throw it
                    // Any other failure becomes one generic retry message and an empty list, so
                    // the error branch is shown rather than the zero-result header.
                    val msg = context.getString(R.string.error_generic_retry)
                    SearchStore.lastErrorMsg = msg
                    error = msg
                    emptyList()
                }
            // On success, error is still the null set before launching, so the store records no
            // error; on failure it holds the handler's message.
            results = list
            // The query is stored only once a search completes, so an unfinished search does not
            // replace the stored query.
            SearchStore.lastQuery = term
            SearchStore.lastResults = list
            SearchStore.lastErrorMsg = error
            isSearching = false
        }
    }

    // The field and chips live in the same lazy list as the results, so they scroll away with
    // them.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = HomeUiDefaults.screenVerticalPadding,
            bottom = HomeUiDefaults.screenVerticalPadding + HomeUiDefaults.bottomBarClearance
        )
    ) {
        item { Spacer(modifier = Modifier.height(HomeUiDefaults.sectionSpacer + 6.dp)) }

        item {
            // Typing only updates query. Nothing is searched until the keyboard's search action or
            // a chip fires.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding),
                singleLine = true,
                label = searchFieldLabel,
                placeholder = searchFieldPlaceholder,
                shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    textColor = primaryText,
                    cursorColor = MaterialTheme.colors.primary,
                    focusedBorderColor = MaterialTheme.colors.primary,
                    unfocusedBorderColor = secondaryText,
                    focusedLabelColor = MaterialTheme.colors.primary,
                    unfocusedLabelColor = secondaryText
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch() })
            )
        }

        item { Spacer(modifier = Modifier.height(HomeUiDefaults.betweenRowsSpacer)) }

        // Default query chips
        item {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a chip puts its label in the field and searches it, cancelling any
                // search in progress.
                items(defaultQueries) { q ->
                    AssistChip(
                        onClick = { runSearch(q) },
                        label = { Text(text = q, color = primaryText) }
                    )
                }
            }
        }
        item { Spacer(modifier = Modifier.height(HomeUiDefaults.sectionSpacer)) }
        // Branch order decides what shows: loading wins over error, and error wins over the
        // prompt. The prompt needs both an empty field and no results, so clearing the field after
        // a successful search keeps the result list visible.
        if (isSearching) {
            if (query.isNotBlank()) {
                // The header reads query, which the user can keep editing while the search runs.
                // It therefore shows the field's current text rather than the term sent, and it
                // disappears if the field is cleared mid-search.
                item { SearchResultsHeader(query = query, count = 0, skeleton = true) }
            }
            item {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        CircularProgressIndicator(color = primaryText)
                        Text(
                            text = stringResource(R.string.searching_stations),
                            color = secondaryText,
                            style = MaterialTheme.typography.body2
                        )
                    }
                }
            }
        } else if (error != null) {
            item {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // error is a delegated var, so Kotlin cannot smart-cast it after the null
                    // check; the elvis only satisfies the type checker.
                    Text(
                        text = (error ?: ""),
                        color = MaterialTheme.colors.error,
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        } else if (query.isBlank() && results.isEmpty()) {
            item {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 40.dp), contentAlignment = Alignment.Center
                ) {
                    // The transparent surface supplies the rounded shape and elevation, while the
                    // gradient box inside paints the fill.
                    Surface(
                        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
                        elevation = HomeUiDefaults.cardElevation,
                        color = Color.Transparent,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding)
                    ) {
                        // The gradient fades the tint to 55% of its alpha, e.g. 0.08 to 0.044 on a
                        // light theme and 0.12 to 0.066 on a dark one.
                        Box(
                            Modifier
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            tileSurface,
                                            tileSurface.copy(alpha = tileSurface.alpha * 0.55f)
                                        )
                                    )
                                )
                                .padding(horizontal = 20.dp, vertical = 18.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = primaryText.copy(alpha = 0.9f)
                                )
                                Text(
                                    text = stringResource(R.string.search_prompt_title),
                                    color = primaryText,
                                    style = MaterialTheme.typography.body2
                                )
                                Text(
                                    text = stringResource(R.string.search_prompt_subtitle),
                                    color = secondaryText,
                                    style = MaterialTheme.typography.caption
                                )
                            }
                        }
                    }
                }
            }
        } else if (results.isEmpty()) {
            // Reached when a search returned nothing, or when the field holds text that has not
            // been searched yet and no results are loaded.
            item { SearchResultsHeader(query = query, count = 0) }
        } else {
            item { SearchResultsHeader(query = query, count = results.size) }
            // Each row's callbacks capture their own station, so play and more act on the tapped
            // result.
            items(results) { station ->
                SearchStationRow(
                    dto = station,
                    onPlay = { playStation(player, station, context) },
                    onMore = { favoriteStation(station, context) }
                )
            }
        }
    }
}

/**
 * One result card holding a logo, a name, a more button and a Play button; the caller supplies
 * both actions.
 */
@Composable
private fun SearchStationRow(
    dto: HomeStationDto,
    onPlay: () -> Unit,
    onMore: () -> Unit,
) {
    val mode = HomeUiDefaults.mode()
    // This bundled image is shown when the logo fails to load (error) or when the logo is null
    // (fallback).
    val painter = painterResource(id = R.drawable.music_demo)

    Surface(
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        elevation = HomeUiDefaults.cardElevation,
        color = MaterialTheme.colors.surface,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(HomeUiDefaults.cardInnerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = dto.logo,
                contentDescription = dto.name ?: stringResource(R.string.station),
                modifier = Modifier.size(52.dp),
                error = painter,
                fallback = painter,
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(HomeUiDefaults.contentSpacer))
            // The title falls back from name to ct to a localized placeholder. Weight 1f gives it
            // the leftover width, which pushes the two buttons to the end of the row.
            Text(
                text = dto.name ?: dto.ct ?: stringResource(R.string.unknown_station),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colors.onSurface,
                style = MaterialTheme.typography.body2
            )
            IconButton(onClick = onMore) { stationMoreIcon() }
            // Play is a clickable Surface rather than a button, and it takes its background and
            // text colours from HomeUiDefaults.mode().
            Surface(
                modifier = Modifier.clickable(onClick = onPlay),
                shape = RoundedCornerShape(HomeUiDefaults.ctaCornerRadius),
                color = mode.ctaBg,
                elevation = 2.dp
            ) {
                Text(
                    text = stringResource(R.string.play),
                    modifier = Modifier.padding(
                        horizontal = HomeUiDefaults.ctaHorizontalPadding,
                        vertical = HomeUiDefaults.ctaVerticalPadding
                    ),
                    color = mode.ctaText,
                    style = MaterialTheme.typography.body2
                )
            }
        }
    }
}
