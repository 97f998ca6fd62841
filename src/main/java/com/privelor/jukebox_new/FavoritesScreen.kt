/*
 * Shows the signed-in user's favourite stations, read from the Firebase Realtime Database, or a
 * Google sign-in prompt when no Firebase user is present. FavoritesScreen keeps the current user,
 * the favourites list and a loading flag in Compose state. It reloads that list through
 * loadFavoritesForUser from three places: the first composition, the StationInfo favourite-state
 * callback and a Firebase auth listener. A Google sign-in result is exchanged for a Firebase
 * credential, and on success the screen switches from SignInPrompt to a lazy list of
 * FavoriteStationRow items. Each row can open the edit screen, toggle playback through
 * StationPlayPauseController or share the station.
 */
package com.privelor.jukebox_new

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.privelor.jukebox_new.data.Station
import com.privelor.jukebox_new.data.StationEditStore
import com.privelor.jukebox_new.ui.HomeUiDefaults
import kotlinx.coroutines.CoroutineScope

@Composable
fun FavoritesScreen(player: Player?, scope: CoroutineScope, navController: NavHostController) {

    // Painter shared by every row as the logo's error and fallback image.
    val img = painterResource(id = R.drawable.music_demo)
    val auth = FirebaseAuth.getInstance()
    // The user is held in state so that signing in or out recomposes this screen and swaps between
    // the prompt and the list.
    val currentUser = remember { mutableStateOf(auth.currentUser) }
    // Snapshot list, so additions and clears done by the Firebase callbacks update the LazyColumn
    // without further wiring.
    val favourites = remember { mutableStateListOf<Station>() }
    val loading = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once while the screen stays in composition: it registers the
    // reload callback first, then does the initial load.
    LaunchedEffect(Unit) {
        StationInfo.setOnStationFavoriteState {
            // Re-reads the user before loading, so the callback always loads the list of whoever
            // is signed in when it fires.
            currentUser.value = auth.currentUser

            currentUser.value?.uid?.let { uid ->
                loadFavoritesForUser(loading, favourites, uid)
            }

        }
        // Nothing is loaded here when no user is signed in; the sign-in path fills the list later.
        currentUser.value?.uid?.let { uid ->
            loadFavoritesForUser(loading, favourites, uid)
        }
    }

    DisposableEffect(Unit) {
        // Firebase calls this listener when it is added and on every sign-in or sign-out, so a
        // signed-in user also gets a load from here.
        val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            currentUser.value = firebaseAuth.currentUser
            val userUid = currentUser.value?.uid
            if (userUid != null) {
                loadFavoritesForUser(loading, favourites, userUid)
            } else {
                // Clearing on sign-out keeps one user's stations from being shown after another
                // account signs in.
                favourites.clear()
            }
        }

        auth.addAuthStateListener(listener)
        onDispose {
            // Removing the listener stops it from writing into state that belongs to a screen
            // which has left composition.
            auth.removeAuthStateListener(listener)
            // The favourite-state callback set above holds this screen's state too.
            StationInfo.setOnStationFavoriteState(null)
        }
    }

    // A null user shows the sign-in flow; any non-null user shows the list.
    if (currentUser.value == null) {
        val context = LocalContext.current
        val webClientId = stringResource(id = R.string.default_web_client_id)
        // Keyed on the client id, so the options are rebuilt only if that string changes; the ID
        // token requested here is what Firebase needs below.
        val googleSignInOptions = remember(webClientId) {
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build()
        }
        val googleSignInClient = remember(googleSignInOptions) {
            GoogleSignIn.getClient(context, googleSignInOptions)
        }
        // Receives the result of the Google sign-in activity started by the prompt's button.
        val signInLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // Throws ApiException when sign-in is cancelled or fails; the empty catch below
                // leaves the prompt on screen.
                val account = task.getResult(ApiException::class.java)
                val idToken = account.idToken
                // Without an ID token no Firebase sign-in is attempted and nothing changes.
                if (idToken != null) {
                    val credential = GoogleAuthProvider.getCredential(idToken, null)
                    auth.signInWithCredential(credential)
                        .addOnSuccessListener {
                            // Setting the state here switches to the list straight away; the auth
                            // listener also fires and starts the load.
                            currentUser.value = auth.currentUser
                        }
                        .addOnFailureListener { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() }
                }
            } catch (_: ApiException) {
            }
        }

        // Clicking the button launches the intent from the remembered client.
        SignInPrompt(onSignIn = { signInLauncher.launch(googleSignInClient.signInIntent) })
    } else {
        val context = LocalContext.current
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding),
            contentPadding = PaddingValues(
                top = HomeUiDefaults.screenVerticalPadding,
                bottom = HomeUiDefaults.bottomBarClearance,
            ),
            verticalArrangement = Arrangement.spacedBy(HomeUiDefaults.contentSpacer),
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The count follows the list, so three loaded stations show "Favorites (3)".
                    Text(text = "Favorites (${favourites.size})", style = MaterialTheme.typography.h5)
                    Button(
                        onClick = { navController.navigate("addStation") },
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text(text = "Add Station")
                    }
                }
            }

            // The spinner row exists only while a load is in flight.
            if (loading.value) {
                item {
                    CircularProgressIndicator(modifier = Modifier.padding(vertical = 8.dp))
                }
            }

            // Requiring that no load is running keeps the empty message from showing next to the
            // spinner before the first result arrives.
            if (favourites.isEmpty() && !loading.value) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(text = "No favorites yet!", style = MaterialTheme.typography.h6)
                            Spacer(modifier = Modifier.height(12.dp))
                            TextButton(
                                onClick = { navController.navigate("addStation") },
                            ) {
                                Text(text = "Add Station")
                            }
                        }
                    }
                }
            }

            // Lazy list keys must be unique among the items. Stations from loadFavoritesForUser
            // carry their database key in keyShaStation, so that usually decides; otherwise
            // idAsString(), then name, then a hash-based string is used. A station with no key, id
            // or name and hash 42 gets "unknown-42".
            items(
                items = favourites,
                key = { station ->
                    station.keyShaStation
                        ?: station.idAsString()
                        ?: station.name
                        ?: "unknown-${station.hashCode()}"
                }
            ) { item ->
                FavoriteStationRow(
                    station = item,
                    painter = img,
                    onClick = {
                        StationEditStore.stationToEdit = item
                        navController.navigate("editStation")
                    },
                    onPrimaryAction = {
                        val currentSong = player?.currentMediaItem
                        StationPlayPauseController.onTogglePlayPause(
                            scope = scope,
                            player = player,
                            playlistStations = favourites.toList(),
                            selectedStation = item,
                            currentMediaId = currentSong?.mediaId,
                            currentMediaTitle = currentSong?.mediaMetadata?.title?.toString(),
                            isPlaying = player?.isPlaying == true,
                            isPlaybackGesture = true,
                        )
                    },
                    onSecondaryAction = {
                        StationInfo.shareStation(item, context, null)
                    }
                )
            }
        }
    }
}

/**
 * Replaces the list with one read of the user's favourites node. Each call sets loading to true
 * and clears it when the read ends, on success or failure. On success the old entries are cleared
 * and the new ones added in one step. On failure the list keeps whatever it held before. When
 * calls overlap, the read that finishes last decides the contents.
 */
private fun loadFavoritesForUser(
    loading: MutableState<Boolean>,
    favourites: SnapshotStateList<Station>,
    uid: String,
) {
    loading.value = true
    val dbRef = FirebaseDatabase.getInstance()
        .getReference("/jukebox/users/$uid/favourites")
    dbRef.get()
        .addOnSuccessListener { snapshot ->
            favourites.clear()
            // mapNotNull drops any child that getValue cannot turn into a Station.
            val favoriteStations = snapshot.children.mapNotNull { dataSnap ->
                dataSnap.getValue(Station::class.java)?.apply {
                    // The child's database key overrides any keyShaStation stored in the value, so
                    // the list key matches the database entry.
                    keyShaStation = dataSnap.key ?: keyShaStation
                }
            }
            favourites.addAll(favoriteStations)
            loading.value = false
        }
        .addOnFailureListener {
            loading.value = false
        }
}

/**
 * Draws one station card: a round logo, a one-line scrolling label, and play and share buttons.
 * Tapping the card calls onClick, and each button calls its own action.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteStationRow(
    station: Station,
    painter: Painter,
    onClick: () -> Unit,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        color = MaterialTheme.colors.surface,
        elevation = HomeUiDefaults.cardElevation,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(HomeUiDefaults.cardInnerPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo and both icon buttons share this size, so the row keeps an even height.
            val logoSize = 32.dp
            // Coil shows the screen's painter when the logo fails to load (error) or when
            // displayLogo() returns null (fallback).
            AsyncImage(
                model = station.displayLogo(),
                contentDescription = station.name ?: "Station logo",
                modifier = Modifier
                    .size(logoSize)
                    .clip(CircleShape),
                error = painter,
                fallback = painter,
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(HomeUiDefaults.contentSpacer))

            // The label is the name, or "Unknown station", followed by genre or ct after " • ".
            // Name "Jazz FM", genre null and ct "Live" give "Jazz FM • Live". A blank but non-null
            // genre is still chosen over ct, and then takeIf drops it, so only the name shows.
            val label = buildString {
                append(station.name ?: "Unknown station")
                (station.genre ?: station.ct)?.takeIf { it.isNotBlank() }?.let { genre ->
                    append(" • ")
                    append(genre)
                }
            }
            // Weight 1f gives the label the width left over after the logo and buttons;
            // basicMarquee scrolls text that does not fit that width.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .basicMarquee(),
                color = MaterialTheme.colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.body2.copy(fontSize = 12.sp),
            )

            IconButton(onClick = onPrimaryAction, modifier = Modifier.size(logoSize)) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Play / Pause")
            }

            IconButton(onClick = onSecondaryAction, modifier = Modifier.size(logoSize)) {
                Icon(Icons.Default.Share, contentDescription = "Share")
            }
        }
    }
}

/**
 * Centers a short message above Google's SignInButton, and a click on the button calls onSignIn.
 */
@Composable
private fun SignInPrompt(onSignIn: () -> Unit) {
    val dark = isSystemInDarkTheme()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = "Sign in to view and sync your favorites",
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.8f),
            style = MaterialTheme.typography.body1,
        )
        Spacer(modifier = Modifier.height(24.dp))

        // The factory runs only when the view is first created, so the colour scheme follows the
        // theme that was active at that moment.
        AndroidView(
            modifier = Modifier.fillMaxWidth(0.8f),
            factory = { ctx ->
                SignInButton(ctx).apply {
                    setSize(SignInButton.SIZE_WIDE)
                    setColorScheme(if (dark) SignInButton.COLOR_DARK else SignInButton.COLOR_LIGHT)
                    setOnClickListener { onSignIn() }
                }
            },
        )
    }
}
