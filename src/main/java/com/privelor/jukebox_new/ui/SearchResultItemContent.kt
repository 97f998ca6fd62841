/*
 * Renders one station of a lazy search-result list: the item function looks the station up by
 * position, builds a play handler and a favourite handler, and hands both to SearchStationRow,
 * followed by a spacer. Play launches a coroutine in the given scope that starts the station on
 * the player and then runs the paywall check. Favourite asks FirebaseFavorites to save the station
 * and shows a short toast chosen from the callback's outcome. Both handlers are remembered, keyed
 * on the values they capture, so they are rebuilt only when those change.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.privelor.jukebox_new.FirebaseFavorites
import com.privelor.jukebox_new.R
import com.privelor.jukebox_new.RevenueCatHelper
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.StationPlaybackHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SearchResultItemContent(
    private val items: List<HomeStationDto>,
    private val scope: CoroutineScope,
    private val player: Player,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val station = items[index]
        // Vertical padding is zero; the gap between rows comes from the Spacer below each one.
        Column(modifier = Modifier.padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding, vertical = 0.dp)) {
            val onPlay: () -> Unit = remember(scope, station, player, context) {
                {
                    scope.launch {
                        StationPlaybackHelper.play(station, player)
                        // Runs only after play has returned, since both calls sit in the same
                        // sequential coroutine.
                        RevenueCatHelper.showPaywallIfNeeded(context, scope)
                    }
                }
            }
            // Keyed on station and context alone, the only values this handler captures.
            val onFavorite: () -> Unit = remember(station, context) {
                {
                    FirebaseFavorites.favoriteStation(station) { added: Boolean, message: String? ->
                        val msg = when {
                            added -> context.getString(R.string.favorites_added)
                            message == "LOGIN_REQUIRED" -> context.getString(R.string.login_required_add_favorites)
                            else -> message ?: context.getString(R.string.could_not_add)
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            SearchStationRow(station = station, onPlay = onPlay, onFavorite = onFavorite)
            Spacer(Modifier.height(HomeUiDefaults.contentSpacer))
        }
    }
}
