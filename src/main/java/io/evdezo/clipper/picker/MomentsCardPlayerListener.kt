/*
 * Relays ExoPlayer events for one preview to its MomentsCard. The generation given at construction
 * is compared with card.gen. First-frame, playback-state and error callbacks return early when
 * they differ, so a player from an earlier generation cannot change the card. Playing, video-size
 * and track callbacks act either way. A first frame clears the network error and hides retry
 * before calling card.ready.
 */
package io.evdezo.clipper.picker

import android.util.Log
import android.view.View

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

class MomentsCardPlayerListener internal constructor(
    private val generation: Int,
    private val card: MomentsCard,
    private val player: ExoPlayer,
) : Player.Listener {

        // The first rendered frame marks the current preview as working.
        override fun onRenderedFirstFrame() {
            if (generation != card.gen) return
            card.netErr = false
            card.retry.visibility = View.GONE
            card.ready()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Keeps the screen awake only while playback runs.
            card.video.keepScreenOn = isPlaying
            card.playUi()
        }

        // Fit the frame to the video's aspect ratio.
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val width = videoSize.width
            val height = videoSize.height
            // Zero sizes are skipped to avoid dividing by zero.
            if (width > 0 && height > 0) {
                // Uses the display aspect ratio: 1440x1080 with a pixel ratio of 4/3 gives about
                // 1.78.
                card.fitVideo(width * videoSize.pixelWidthHeightRatio / height)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (generation != card.gen) return
            // In mode 2, a player that reaches READY while not set to play also counts as ready.
            if (playbackState == Player.STATE_READY && card.mode == 2 && !player.playWhenReady) {
                card.ready()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (generation != card.gen) return
            card.error(error)
        }

        // Logs which audio track the preview uses and the player volume.
        override fun onTracksChanged(tracks: Tracks) {
            if (tracks.groups.isEmpty()) return
            val audio = tracks.groups
                .filter { group -> group.type == C.TRACK_TYPE_AUDIO }
                .firstOrNull()
                ?.let { group ->
                    val format = group.getTrackFormat(0)
                    "${format.codecs ?: format.sampleMimeType} ${format.sampleRate} Hz ${if (group.isSelected) "on" else "OFF"}"
                }
                ?: "NONE"
            Log.i("Moments", "preview tracks (${card.kind}): audio $audio, vol ${player.volume}")
        }
}
