package com.privelor.jukebox_new.networking.models

import com.google.gson.annotations.SerializedName

/**
 * The imageURL key needs SerializedName because it doesn't match the Kotlin name imageUrl.
 */
data class HomeSectionDto(
    val stations: List<HomeStationDto>? = null,
    val type: String? = null,
    val title: HomeTitleDto? = null,
    @SerializedName("imageURL") val imageUrl: String? = null,
    val link: String? = null,
    val node: NodeLinkDto? = null,
    val tintViewVisibility: String? = null,
    val height: Int? = null,
) {
    // Prefers the node's link and falls back to the section's own link
    fun resolvedLink(): String? = node?.link ?: link
}
