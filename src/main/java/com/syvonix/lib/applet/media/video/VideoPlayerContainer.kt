package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/** Holds the video views of the page [pageCoreId]. */
class VideoPlayerContainer(context: Context, val pageCoreId: Int) : FrameLayout(context) {
    /**
     * Throws NoSuchElementException when no child has [playerId]; with repeated ids the first
     * child wins.
     */
    fun findVideoPlayerViewById(playerId: String): VideoPlayerView =
        (0 until childCount).map(::getChildAt).filterIsInstance<VideoPlayerView>().first { it.playerId == playerId }
}
