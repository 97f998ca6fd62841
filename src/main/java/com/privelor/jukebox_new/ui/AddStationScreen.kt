/*
 * Shows a Compose form for a station's name, stream URL, logo and genre, and saves the entry as a
 * favorite through FirebaseFavorites. Passing a station switches the screen into edit mode: the
 * fields start from that station's values, the titles and button label change, and saving replaces
 * the existing record instead of adding one. Input is trimmed and checked before any save call.
 * When the save callback reports success, the screen pops itself off the navigation back stack.
 */
package com.privelor.jukebox_new.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.data.Station

@Composable
fun AddStationScreen(navController: NavHostController, station: Station? = null) {
    // Edit mode depends only on whether a station was passed in.
    val isEdit = station != null
    // remember has no keys, so each field reads its initial value once; if the station argument
    // changes while the screen stays composed, the fields keep their old text.
    var name by remember { mutableStateOf(station?.name ?: "") }
    // Takes the first non-null of stationUri, stationUrl and streamUrl, so a station with only
    // streamUrl set still fills the field; with none set, the field starts empty.
    var stationUri by remember { mutableStateOf(station?.stationUri ?: station?.stationUrl ?: station?.streamUrl ?: "") }
    var logo by remember { mutableStateOf(station?.displayLogo() ?: "") }
    var genre by remember { mutableStateOf(station?.genre ?: "") }
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEdit) "Edit Station" else "Add Station") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                backgroundColor = MaterialTheme.colors.surface,
                contentColor = MaterialTheme.colors.onSurface
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .padding(bottom = HomeUiDefaults.bottomBarClearance)
                .verticalScroll(scrollState)
        ) {
            Text(
                if (isEdit) "Edit station details" else "Enter station details",
                modifier = Modifier.padding(bottom = 16.dp),
                style = MaterialTheme.typography.subtitle1
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Station Name") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = stationUri,
                onValueChange = { stationUri = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Stream URL") },
                placeholder = { Text("https://stream.example/audio") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = logo,
                onValueChange = { logo = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Logo URL (optional)") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = genre,
                onValueChange = { genre = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Genre (optional)") },
                singleLine = true,
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(Modifier.height(24.dp))
            // The click handler trims the name and URL, turns blank logo and genre into null, and
            // builds a Station that carries the trimmed URL in three positions and the logo and
            // genre values twice each.
            Button(
                onClick = {
                    val trimmedName = name.trim()
                    val trimmedUri = stationUri.trim()
                    if (trimmedName.isBlank() || trimmedUri.isBlank()) {
                        // A name of only spaces trims to blank and fails here just like an empty
                        // one.
                        Toast.makeText(context, "Name and stream URL are required", Toast.LENGTH_SHORT).show()
                        // This leaves only the onClick lambda, so no station is built, nothing is
                        // saved and the screen stays open.
                        return@Button
                    }
                    val genreVal = genre.trim().ifBlank { null }
                    val logoVal = logo.trim().ifBlank { null }
                    val newStation = Station(
                        null,
                        "TD_JUKEBOX",
                        trimmedName,
                        genreVal,
                        null,
                        trimmedUri,
                        logoVal,
                        logoVal,
                        trimmedUri,
                        trimmedUri,
                        genreVal
                    )
                    if (isEdit && station != null) {
                        // The record to replace is identified by the original station's
                        // keyShaStation, which is not taken from the values the user typed.
                        val sha = station.keyShaStation
                        // Without a key there is nothing to update, so the user gets a toast and
                        // no update call is made.
                        if (sha == null) {
                            Toast.makeText(context, "Cannot update: missing station key", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        // The callback's error value is ignored here; the user sees only a success
                        // or failure toast.
                        com.privelor.jukebox_new.FirebaseFavorites.updateFavoriteStation(sha, newStation) { ok, _ ->
                            Toast.makeText(context, if (ok) "Station updated" else "Update failed", Toast.LENGTH_SHORT).show()
                            if (ok) navController.popBackStack()
                        }
                    } else {
                        // New entries go through favoriteStation, and its error string picks the
                        // message shown.
                        com.privelor.jukebox_new.FirebaseFavorites.favoriteStation(newStation) { ok, err ->
                            var msg = err
                            // Examples: ok=true shows the success text; err "LOGIN_REQUIRED"
                            // becomes "Please sign in first"; any other non-null err is shown
                            // unchanged; a null err becomes "Failed to add".
                            if (ok) msg = "Station added to favorites"
                            else if (msg == "LOGIN_REQUIRED") msg = "Please sign in first"
                            else if (msg == null) msg = "Failed to add"
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            // On failure the screen stays open, so the entered values remain for
                            // another try.
                            if (ok) navController.popBackStack()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The label follows the same isEdit flag as the title and the save path.
                Text(if (isEdit) "UPDATE STATION" else "SAVE STATION")
            }
        }
    }
}
