/*
 * Shows the stations of one genre. On entry it fetches the genre's station list as XML, parses it
 * into HomeStationDto values, and keeps the loading flag, error and list in Compose state. A
 * header with a back button and the genre name sits above one of three bodies: a spinner, an error
 * line, or a lazy list of StationItem rows. Every row shares this screen's coroutine scope,
 * context and player.
 */
package com.privelor.jukebox_new.ui

import android.util.Xml
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.networking.Networking
import com.privelor.jukebox_new.networking.models.HomeStationDto
import org.xmlpull.v1.XmlPullParser

/** The stations of one genre, each playable. */
@Composable
fun GenreStationsListScreen(genreName: String, player: Player?, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once here and handed to every row, so each row does not resolve the drawable itself.
    val fallbackArt = painterResource(R.drawable.music_demo)
    var stations by remember { mutableStateOf<List<HomeStationDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on genreName, so the fetch runs when the screen enters composition and again if the
    // genre changes.
    LaunchedEffect(genreName) {
        // runCatching covers both the network call and the parsing, so a malformed document shows
        // the same generic retry message as a failed request.
        runCatching { parseStationList(Networking.apiGenreStationsList(genreName, 0, 50)) }
            .onSuccess { stations = it }
            .onFailure { error = context.getString(R.string.error_generic_retry) }
        // Cleared after success and after failure alike, which is what lets the when below leave
        // the spinner.
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colors.background)
            .padding(top = 16.dp, start = 8.dp, end = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(text = genreName, color = MaterialTheme.colors.primary, style = MaterialTheme.typography.h5)
        }
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Text(
                text = error ?: "",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colors.error,
                style = MaterialTheme.typography.body2
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = HomeUiDefaults.bottomBarClearance),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(stations) { station ->
                    StationItem(
                        modifier = Modifier.padding(horizontal = 4.dp),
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

/** Reads the station list XML: each `station` element's attributes are the station's fields. */
private fun parseStationList(xml: String): List<HomeStationDto> {
    val parser = Xml.newPullParser()
    parser.setInput(xml.reader())
    val stations = mutableListOf<HomeStationDto>()
    // next() advances one parser event at a time, and any parse error is thrown out to the
    // caller's runCatching.
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        // Only start tags named station produce an entry; text, end tags and every other element
        // are skipped, whatever elements wrap the stations.
        if (parser.eventType != XmlPullParser.START_TAG || parser.name != "station") continue
        // getAttributeValue returns null for a missing attribute, so `<station id="7" name="A"/>`
        // gives a DTO with those two fields set and null for all the rest.
        val attr = { name: String -> parser.getAttributeValue(null, name) }
        stations += HomeStationDto(
            id = attr("id"), name = attr("name"), ct = attr("ct"), br = attr("br"), logo = attr("logo"),
            mt = attr("mt"), genre = attr("genre"), stationUri = attr("stationUri"), stationUrl = attr("stationUrl")
        )
    }
    return stations
}
