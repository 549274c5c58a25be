package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.client.PlayerContext

/**
 * hasPlayStatus: statuses 3 matches playing or paused; a released context (0) matches nothing.
 */
object VideoUtils {
    /** Portrait for a video higher than wide, else landscape. */
    fun getAutoOrientation(playerContext: PlayerContext): Int {
        val mediaPlayer = playerContext.player.mediaPlayer
        // A square video counts as landscape; 720 wide by 1280 high is portrait.
        return if (mediaPlayer.videoHeight > mediaPlayer.videoWidth) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /** Whether the context's play status is one of the bits of [statuses] (1 playing, 2 paused). */
    fun hasPlayStatus(playerContext: PlayerContext, statuses: Int) = playerContext.playStatus() and statuses != 0
}
