package com.privelor.jukebox_new.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.privelor.jukebox_new.networking.models.HomeSectionDto

/** The Home feed as last shown, for the screens that open a part of it (section detail). */
object HomeFeedStore {
    var sections: List<HomeSectionDto> by mutableStateOf(emptyList())
    var loading: Boolean by mutableStateOf(false)
    var errorMessage: String? by mutableStateOf(null)
}
