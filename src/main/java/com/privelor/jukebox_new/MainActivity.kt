/*
 * Hosts the app's single Compose screen tree: it sets a light or dark red-accented theme, connects
 * a MediaController to PlaybackService, and passes that controller as the shared Player to every
 * screen, the mini player bar and the expandable player sheet. The controller arrives
 * asynchronously, so the UI first composes with a null player and recomposes once a connection
 * succeeds. Navigation between screens uses string routes in a NavHost driven by the bottom tab
 * bar. It also gives RevenueCatHelper a paywall launcher and a host activity reference in
 * onCreate, and clears both in onDestroy.
 */
package com.privelor.jukebox_new

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Scaffold
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler
import com.privelor.jukebox_new.data.FavoritesManager
import com.privelor.jukebox_new.data.HomeFeedStore
import com.privelor.jukebox_new.data.StationEditStore
import com.privelor.jukebox_new.ui.AddStationScreen
import com.privelor.jukebox_new.ui.BottomPlayerBar
import com.privelor.jukebox_new.ui.BottomTabBar
import com.privelor.jukebox_new.ui.EditProfileScreen
import com.privelor.jukebox_new.ui.GenreListScreen
import com.privelor.jukebox_new.ui.GenreStationsListScreen
import com.privelor.jukebox_new.ui.HomeScreenApi
import com.privelor.jukebox_new.ui.LocalMusicScreen
import com.privelor.jukebox_new.ui.PlayerBottomSheetContent
import com.privelor.jukebox_new.ui.SearchScreen
import com.privelor.jukebox_new.ui.SectionDetailScreen
import com.privelor.jukebox_new.ui.SettingsScreen
import com.privelor.jukebox_new.ui.TimerScreen
import com.privelor.jukebox_new.ui.WebViewScreen
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private companion object {
        /**
         * Upper bound on the blocking wait for the controller future; past it the connection
         * attempt counts as failed and the player stays null.
         */
        private const val MEDIA_CONTROLLER_CONNECT_TIMEOUT_SEC = 20L
    }

    private lateinit var paywallLauncher: PaywallActivityLauncher
    /**
     * Readable by other code but only assigned here: set once a connection succeeds and cleared in
     * onDestroy after release.
     */
    var mediaController: MediaController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge-to-edge; Compose handles the system bar insets below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        FavoritesManager.init(applicationContext)
        // Built in onCreate, so it exists before the launcher lambda registered below can call
        // launch on it.
        paywallLauncher = PaywallActivityLauncher(
            this,
            object : PaywallResultHandler {
                override fun onActivityResult(result: PaywallResult) {
                    // Called for any paywall result, so the helper learns that the flow ended
                    // whatever the outcome.
                    RevenueCatHelper.onPaywallFlowFinished()
                }
            }
        )
        RevenueCatHelper.setHostActivity(this)
        // The lambda captures this activity; onDestroy replaces it with null so the helper does
        // not keep calling into a destroyed activity.
        RevenueCatHelper.setPaywallLauncher { offering ->
            if (canLaunchBillingFlow(this)) {
                paywallLauncher.launch(offering = offering)
            }
        }
        setContent {
            val primary = Color(0xFFFF003B)
            val primaryVariant = Color(0xFFCC002E)
            MaterialTheme(
                colors = if (isSystemInDarkTheme()) {
                    darkColors(
                        primary = primary,
                        primaryVariant = primaryVariant,
                        secondary = primary,
                        secondaryVariant = primaryVariant,
                        background = Color(0xFF1A1A1A),
                        surface = Color(0xFF252525)
                    )
                } else {
                    lightColors(
                        primary = primary,
                        primaryVariant = primaryVariant,
                        secondary = primary,
                        secondaryVariant = primaryVariant
                    )
                }
            ) {
                // Shared holder for the connected player; every screen reads it, so setting it
                // once recomposes them all with the live controller.
                val mediaPlayerState = remember { mutableStateOf<Player?>(null) }
                // Keyed on Unit, so it runs once when this content first composes, and again for a
                // recreated activity.
                LaunchedEffect(Unit) {
                    // Connect to the playback service; the controller serves as the UI's player
                    val sessionToken = SessionToken(
                        this@MainActivity,
                        ComponentName(this@MainActivity, PlaybackService::class.java)
                    )
                    // The future's get blocks, so the wait runs on the IO dispatcher instead of
                    // the main thread.
                    val controller = withContext(Dispatchers.IO) {
                        // A timeout, interruption or failed connection throws here and becomes
                        // null, leaving the UI with no player rather than crashing.
                        runCatching {
                            MediaController.Builder(this@MainActivity, sessionToken)
                                .buildAsync()
                                .get(MEDIA_CONTROLLER_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                        }.getOrNull()
                    }
                    // On failure nothing is retried; screens keep receiving a null player for the
                    // life of this composition.
                    if (controller != null) {
                        mediaController = controller
                        mediaPlayerState.value = controller
                    }
                }
                val navController = rememberNavController()
                // Tied to this composition and used to run the suspend show and hide calls of the
                // sheet state from click callbacks.
                val coroutineScope = rememberCoroutineScope()
                val sheetState = rememberModalBottomSheetState(
                    initialValue = ModalBottomSheetValue.Hidden,
                )

                // Floating player height: at least ~73% of the screen
                val screenHeightDp = LocalConfiguration.current.screenHeightDp
                // For example, a screen height of 800 dp gives 800 × 0.73 = 584 dp as the sheet's
                // minimum height.
                val sheetHeight = (screenHeightDp * 0.73f).dp

                ModalBottomSheetLayout(
                    sheetState = sheetState,
                    sheetContent = {
                        // Floating bottom sheet with a minimum height
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = sheetHeight)
                        ) {
                            // The third argument is the close callback; hiding is a suspend
                            // animation, so it is launched on the composition scope.
                            PlayerBottomSheetContent(
                                mediaPlayerState.value,
                                coroutineScope,
                                { coroutineScope.launch { sheetState.hide() } }
                            )
                        }
                    },
                ) {
                    // Insets are applied here once, which matches the edge-to-edge setup from
                    // onCreate.
                    Scaffold(
                        modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
                        bottomBar = {
                            Column(
                                modifier = Modifier.padding(bottom = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(0.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Tapping through the bar's callback opens the full player sheet
                                // above.
                                BottomPlayerBar(
                                    mediaPlayerState.value,
                                    coroutineScope,
                                    { coroutineScope.launch { sheetState.show() } }
                                )
                                BottomTabBar(navController = navController)
                            }
                        }
                    ) {
                        // Routes are plain strings; the tab bar and screens navigate by these
                        // names, so renaming one here means renaming it at every caller.
                        NavHost(
                            navController = navController,
                            startDestination = "home",
                            modifier = Modifier,
                        ) {
                            composable("home") {
                                HomeScreenApi(mediaPlayerState.value, navController)
                            }
                            composable("favorites") {
                                FavoritesScreen(mediaPlayerState.value, coroutineScope, navController)
                            }
                            composable("search") {
                                SearchScreen(mediaPlayerState.value)
                            }
                            composable("genre") {
                                GenreListScreen(navController)
                            }
                            composable("settings") {
                                SettingsScreen(navController)
                            }
                            composable("editProfile") {
                                EditProfileScreen(navController)
                            }
                            composable("timer") {
                                TimerScreen(navController, mediaPlayerState.value)
                            }
                            // A missing argument becomes an empty genre name instead of failing
                            // the navigation.
                            composable("genreStations/{genreName}") { backStackEntry ->
                                val genreName = backStackEntry.arguments?.getString("genreName") ?: ""
                                GenreStationsListScreen(genreName, mediaPlayerState.value, navController)
                            }
                            composable("addStation") {
                                AddStationScreen(navController)
                            }
                            composable("editStation") {
                                // The station is read from the shared store when this destination
                                // composes, so the store must already hold it before navigating
                                // here; otherwise this route gets whatever value the store holds
                                // at that time.
                                AddStationScreen(navController = navController, station = StationEditStore.stationToEdit)
                            }
                            composable("localMusic") {
                                LocalMusicScreen(mediaPlayerState.value, navController)
                            }
                            composable("webview") {
                                WebViewScreen(navController)
                            }
                            // A non-numeric index falls back to 0, for example "section/abc" shows
                            // the first section.
                            composable("section/{index}") { backStackEntry ->
                                val index = backStackEntry.arguments?.getString("index")?.toIntOrNull() ?: 0
                                // An index past the end, such as 5 with three loaded sections,
                                // gives null and the destination renders nothing.
                                val section = HomeFeedStore.sections.getOrNull(index)
                                if (section != null) {
                                    SectionDetailScreen(
                                        section = section,
                                        player = mediaPlayerState.value,
                                        navController = navController,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Clearing the host and launcher before the activity goes away keeps the helper from
        // holding this instance or its paywall launcher.
        RevenueCatHelper.setHostActivity(null)
        RevenueCatHelper.setPaywallLauncher(null)
        // Ends any paywall flow the helper still counts as open, since no result can arrive at
        // this activity after it is destroyed.
        RevenueCatHelper.onPaywallFlowFinished()
        // The controller is released, unbinding from the service, so a recreated activity's new one
        // does not leak beside it.
        mediaController?.release()
        // Nulling after release keeps anything reading the public getter from using a released
        // controller.
        mediaController = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to the foreground gives the prompter a chance to
        // decide.
        AppReviewPrompter.maybeLaunch(this)
    }
}
