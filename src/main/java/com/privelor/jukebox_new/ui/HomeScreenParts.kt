/*
 * Small pieces shared by screens: a title header with a slot for actions, a fixed-height banner
 * placeholder, a back-arrow top bar, and a suspend helper that starts a station and then checks
 * for the paywall. The composables only lay out what they are given. The helper calls
 * StationPlaybackHelper and RevenueCatHelper in that fixed order.
 */
package com.privelor.jukebox_new.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.RevenueCatHelper
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.StationPlaybackHelper
import kotlinx.coroutines.CoroutineScope

/** Screen title on the left and the caller's actions on the right. */
@Composable
fun JukeboxScreenHeader(title: String, trailing: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = HomeUiDefaults.cardOuterHorizontalPadding, end = 8.dp, top = HomeUiDefaults.headerTopPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the trailing actions do not use, so the actions
        // stay at the right edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colors.primary,
            style = MaterialTheme.typography.h4
        )
        // Defaults to an empty lambda, so a header without actions is just the title.
        trailing()
    }
}

/** Placeholder for the free tier's 320x50 banner slot; no ad service is called. */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so its settings apply before the padding,
    // height and background added here.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding)
            .height(50.dp)
            .background(MaterialTheme.colors.onSurface.copy(alpha = 0.08f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Advertisement",
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.caption
        )
    }
}

/** Plays the station, then offers the paywall to a user who is not subscribed. */
suspend fun playStationCoroutine(station: HomeStationDto, player: Player?, ctx: Context, scope: CoroutineScope) {
    // The paywall check runs only after play returns; if play throws, the paywall is not offered.
    StationPlaybackHelper.play(station, player)
    RevenueCatHelper.showPaywallIfNeeded(ctx, scope)
}

/** The top bar of a screen opened from another: its title and a back arrow. */
@Composable
fun BackTopBar(title: String, navController: NavHostController) {
    // Surface and onSurface colours make the bar match the cards instead of the theme's primary
    // colour.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        backgroundColor = MaterialTheme.colors.surface,
        contentColor = MaterialTheme.colors.onSurface
    )
}
