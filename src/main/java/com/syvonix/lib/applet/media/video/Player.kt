package com.syvonix.lib.applet.media.video

import android.media.MediaPlayer

/** One media player in the player service, for the `<video>` [playerId] on page [pageId] of applet [appId]. */
class Player(val appId: String, val pageId: Int, val playerId: String) {
    val mediaPlayer = MediaPlayer()
    /**
     * Null until setup; the MediaPlayer exists from construction.
     */
    var config: PlayerConfig? = null
        private set

    fun setup(config: PlayerConfig) {
        this.config = config
    }
}
