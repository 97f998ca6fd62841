package com.privelor.jukebox_new.ui

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController

/** Route prefixes of the NavHost in MainActivity. */
object Screens {
    const val SONGLIST = "genreStations"
}

fun navigateTo(navController: NavHostController, route: String) {
    navController.navigate(route)
}

/** One bottom tab: its route, label and icon. */
data class TabItem(val route: String, val label: String, val icon: ImageVector)
