/*
 * Translates Media3 player callbacks into legacy PlaybackStateCompat codes and pushes each one
 * into the service's updatePlaybackState. Both callbacks report, so a single change can be sent
 * twice.
 */
package com.privelor.jukebox_new

import android.support.v4.media.session.PlaybackStateCompat

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class CarPlayerStateListener internal constructor(
    private val player: ExoPlayer,
    private val service: CarAutoBrowsableService,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        val state = when (playbackState) {
            Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            // READY alone does not mean playing, so the player is asked directly: a ready but
            // paused stream reports STATE_PAUSED.
            Player.STATE_READY -> if (player.isPlaying) {
                PlaybackStateCompat.STATE_PLAYING
            } else {
                PlaybackStateCompat.STATE_PAUSED
            }
            Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            Player.STATE_IDLE -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        service.updatePlaybackState(state)
    }

    /**
     * Covers play and pause toggles that leave playbackState unchanged, such as pausing while
     * READY.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        service.updatePlaybackState(
            if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        )
    }
}
