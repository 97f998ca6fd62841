/*
 * Builds the settings tab as a full-size column: a header with the localised tab title, then three
 * tappable rows, each navigating to its own route on the given controller. SettingsRow draws one
 * row as a full-width card holding an icon tinted with the primary colour, a spacer and the label.
 * All sizes come from HomeUiDefaults, so rows match the app's other cards. The row labels are
 * fixed English strings, while the header title comes from resources.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.R

/** Settings tab: the entries to the sleep timer, the profile and the web page. */
@Composable
fun SettingsScreen(navController: NavHostController) {
    // spacedBy puts contentSpacer between the header and each row, but not above the first or
    // below the last; the top padding adds space above the header.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = HomeUiDefaults.screenVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(HomeUiDefaults.contentSpacer)
    ) {
        JukeboxScreenHeader(title = stringResource(R.string.tab_settings))
        // Each route string must match a destination on the navigation graph, or navigate throws.
        SettingsRow(Icons.Filled.Timer, "Sleep Timer") { navController.navigate("timer") }
        SettingsRow(Icons.Filled.Person, "Profile") { navController.navigate("editProfile") }
        SettingsRow(Icons.Filled.Language, "Privacy Policy") { navController.navigate("webview") }
    }
}

@Composable
private fun SettingsRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Padding comes before clickable, so the touch area and ripple cover only the card, not its
    // outer horizontal margin.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = HomeUiDefaults.cardOuterHorizontalPadding)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(HomeUiDefaults.cardCornerRadius),
        color = MaterialTheme.colors.surface,
        elevation = HomeUiDefaults.cardElevation
    ) {
        Row(modifier = Modifier.padding(HomeUiDefaults.cardInnerPadding), verticalAlignment = Alignment.CenterVertically) {
            // No content description, since the label beside the icon already names the row.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colors.primary)
            Spacer(modifier = Modifier.width(HomeUiDefaults.contentSpacer))
            Text(text = label, color = MaterialTheme.colors.onSurface, style = MaterialTheme.typography.body1)
        }
    }
}
