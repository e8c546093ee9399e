// Stand-in for ExoPlayer's extension-mediasession connector: keeps the session's playback state
// in step with the player's state, position, speed and playWhenReady.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player

class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {
    private var player: Player? = null
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = update()
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        update()
    }

    private fun update() {
        val p = player
        val state = when {
            p == null -> PlaybackStateCompat.STATE_NONE
            p.playerError != null -> PlaybackStateCompat.STATE_ERROR
            p.playbackState == Player.STATE_BUFFERING ->
                if (p.playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
            p.playbackState == Player.STATE_READY ->
                if (p.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            p.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        val position = p?.currentPosition ?: PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
        val speed = if (p != null && p.isPlaying) p.playbackParameters.speed else 0f
        // Sets only the playback state. The library connector also publishes the supported actions
        // and routes the session's transport controls to the player; this class never does either.
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder().setState(state, position, speed).build())
    }
}
