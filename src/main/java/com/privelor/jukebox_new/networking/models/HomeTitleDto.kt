/*
 * Heading text for a home section, with large and small titles and a description.
 */
package com.privelor.jukebox_new.networking.models

data class HomeTitleDto(
    val large: String? = null,
    val small: String? = null,
    val description: String? = null,
)
