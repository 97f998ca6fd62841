package com.privelor.jukebox_new

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.privelor.jukebox_new.player.NowPlayingState

/**
 * The app's player: an ExoPlayer behind a MediaSession. MainActivity's MediaController connects
 * here, and every screen plays through that controller.
 */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    // Keeps NowPlayingState in step with the player, whoever drives it (mini bar, sheet, lock
    // screen). Read after every change, so a pause while buffering shows as well.
    private val nowPlayingListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            NowPlayingState.updatePlaying(player.isPlaying)
            NowPlayingState.updateBuffering(player.playbackState == Player.STATE_BUFFERING)
        }

        // Timed metadata from the stream (ICY StreamTitle) becomes the title and artist shown.
        override fun onMetadata(metadata: Metadata) {
            val builder = MediaMetadata.Builder()
            for (i in 0 until metadata.length()) metadata[i].populateMediaMetadata(builder)
            val streamInfo = builder.build()
            if (streamInfo.title != null || streamInfo.artist != null) {
                NowPlayingState.updateStreamInfo(streamInfo.title?.toString(), streamInfo.artist?.toString())
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        val player = ExoPlayer.Builder(this).setAudioAttributes(attrs, true).build()
        player.addListener(nowPlayingListener)
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
