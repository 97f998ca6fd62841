/*
 * Maps a genre name to a Material icon by looking for keywords in its lowercase form, with a music
 * note as the default.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Nightlife
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.ui.graphics.vector.ImageVector

object GenreIcons {
    /** Picks an icon by a word in the genre name; any other genre gets a note. */
    fun iconFor(name: String?): ImageVector {
        val n = name.orEmpty().lowercase()
        // The first matching branch wins, so "Sports Talk" gets the microphone, not the ball; a
        // null name becomes "" and falls through to the note.
        return when {
            "news" in n || "talk" in n -> Icons.Filled.Mic
            "sport" in n -> Icons.Filled.SportsSoccer
            "classical" in n || "jazz" in n -> Icons.Filled.Piano
            "dance" in n || "electronic" in n || "edm" in n -> Icons.Filled.Nightlife
            else -> Icons.Filled.MusicNote
        }
    }
}
