/*
 * Wraps the link that HomeSectionDto.resolvedLink prefers over the section's own link.
 */
package com.privelor.jukebox_new.networking.models

data class NodeLinkDto(
    val link: String? = null,
)
