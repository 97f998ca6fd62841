/*
 * Holds one genre name, null when the JSON omits it.
 */
package com.privelor.jukebox_new.networking.models

data class GenreItem(
    val name: String? = null,
)
