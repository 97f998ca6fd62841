/*
 * Draws a floating, rounded bottom navigation bar with five tabs, each an icon button above a
 * small label, and routes taps through the given NavHostController. BottomTabBar reads the
 * controller's current back stack entry as Compose state, so each navigation recomposes the bar.
 * The highlight then moves to the tab whose route string equals the current destination's route.
 * IconButtonSelected only paints the tinted background and icon colour from the selected flag and
 * leaves navigation to the onClick it receives.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.privelor.jukebox_new.R

@Composable
fun BottomTabBar(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val primary = MaterialTheme.colors.primary
    // This fixed grey is used for both the unselected icon tint and the unselected label, whatever
    // the theme colours are.
    val unselectedColor = Color(0xFF8A8A8A)
    // Selection is plain string equality against destination.route. A destination registered under
    // a different route string, such as one with an argument pattern like "genre/{id}", matches no
    // tab, so no tab is highlighted.
    val tabs = listOf(
        TabItem("home", stringResource(R.string.tab_home), Icons.Filled.Home),
        TabItem("favorites", stringResource(R.string.tab_favorites), Icons.Filled.Favorite),
        TabItem("search", stringResource(R.string.tab_search), Icons.Filled.Search),
        TabItem("genre", stringResource(R.string.tab_genre), Icons.Filled.Category),
        TabItem("settings", stringResource(R.string.tab_settings), Icons.Filled.Settings)
    )
    // Reading this delegated State subscribes the composable, so a change of back stack entry
    // triggers recomposition and recomputes each tab's selected flag.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // This is null until the controller has a current entry; then every comparison below is false
    // and all tabs draw unselected.
    val currentRoute = navBackStackEntry?.destination?.route

    // Box wrapping the Surface, aligned to bottom center, with wide horizontal margins
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 0.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The 0.92 alpha leaves the bar slightly translucent, so content behind it shows through
        // faintly.
        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colors.surface.copy(alpha = 0.92f),
            elevation = 8.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                tabs.forEach { tab ->
                    val selected = tab.route == currentRoute
                    // weight(1f) gives each of the five columns an equal share of the row's width.
                    // That width is what remains after 20dp of horizontal padding and four 8dp
                    // gaps.
                    Column(
                        modifier = Modifier
                            .weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // The guard in onClick makes a tap on the tab that is already showing do
                        // nothing. The flag is the one captured in this composition.
                        IconButtonSelected(
                            icon = tab.icon,
                            selected = selected,
                            selectedColor = primary,
                            unselectedColor = unselectedColor,
                            onClick = {
                                if (!selected) {
                                    navController.navigate(tab.route) {
                                        // Entries above the start destination are popped, so the
                                        // back stack holds at most Home and the chosen tab.
                                        // launchSingleTop reuses an existing top entry for the
                                        // same route instead of stacking a second copy when the
                                        // route is reached from elsewhere.
                                        popUpTo(navController.graph.findStartDestination().id)
                                        launchSingleTop = true
                                    }
                                }
                            }
                        )
                        // The label repeats the selection colour, so icon and text change colour
                        // together.
                        Text(
                            text = tab.label,
                            color = if (selected) primary else unselectedColor,
                            style = MaterialTheme.typography.button.copy(
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun IconButtonSelected(
    icon: ImageVector,
    selected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
    onClick: () -> Unit
) {
    // A selected tab gets a rounded pill filled with the selected colour at 16% alpha behind a
    // 34dp button. Unselected tabs get a transparent background.
    Surface(
        modifier = Modifier.padding(0.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) selectedColor.copy(alpha = 0.16f) else Color.Transparent,
        elevation = 0.dp
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(34.dp)
        ) {
            // With a null content description the icon carries no label of its own; the tab name
            // appears only in the Text that BottomTabBar places under it.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (selected) selectedColor else unselectedColor
            )
        }
    }
}
