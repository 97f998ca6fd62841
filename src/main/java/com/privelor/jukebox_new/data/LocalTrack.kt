package com.privelor.jukebox_new.data

/**
 * An audio file on the device, from the media library or from a saved folder. [uri] is what the
 * player opens; [fileName] and [size] tell two entries for the same file apart from two files.
 */
data class LocalTrack(
    val uri: String,
    val title: String,
    val artist: String?,
    val fileName: String,
    val size: Long
)
