package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.Player

/** Hosts the applets' video players; bound by PlayerServiceManager. */
class PlayerService : Service() {
    /**
     * Each call makes a new Player; the service keeps none of them.
     */
    private val binder = object : IPlayerService.Stub() {
        override fun getPlayer(appId: String, pageId: Int, playerId: String) = Player(appId, pageId, playerId)
    }

    /**
     * Every client gets the same binder.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** Starts the service, e.g. to keep players of pages whose videos are [embedded] in the WebView. */
        @JvmStatic
        fun start(activity: Activity, embedded: Boolean) {
            // A started service keeps running after its clients unbind, until it is stopped. The
            // flag goes as the extra "isEmbedVideoPlayerWording".
            activity.startService(Intent(activity, PlayerService::class.java).putExtra("isEmbedVideoPlayerWording", embedded))
        }
    }
}
