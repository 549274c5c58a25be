/*
 * Keeps one binding to the player service and a cache of player contexts keyed by applet id, page
 * id and player id. createPlayerContext reserves an empty Wrapper for a key, then either hands
 * over a recyclable context or gets a new player through bindService. bindService runs its
 * callback at once when the binder is alive, or queues it until onServiceConnected.
 * obtainPlayerContext reads a reserved entry and queues its callback while the player is still
 * pending. The cache and queue have no locks, and the death handler posts its clean-up to the main
 * thread.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.PlayerConfig
import com.syvonix.lib.applet.media.video.Player
import com.syvonix.lib.applet.media.video.client.PlayerContext
import com.syvonix.lib.applet.modules.ext.TaskUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.StorageUtil
import java.util.LinkedList

object PlayerServiceManager {

    private const val TAG = "PlayerServiceManager"

    /**
     * Callbacks waiting for onServiceConnected; a non-empty queue is also the only sign
     * isConnecting has that a bind is under way.
     */
    private var onConnectedTasks = LinkedList<Runnable>()

    /**
     * An entry whose player is null marks a create still waiting for its player; removing that
     * entry makes the pending create release what arrives.
     */
    private val playerCache = hashMapOf<Key, Wrapper>()

    data class Wrapper(var player: PlayerContext? = null) {

        fun release() {
            player?.release()
            player = null
        }

    }

    data class Key(val appId: String, val pageId: Int, val playerId: String)

    /**
     * Set in onServiceConnected and cleared on binder death; onServiceDisconnected leaves it as
     * is, so isReady also checks isBinderAlive.
     */
    var playerBinder: IPlayerService? = null
        private set

    /**
     * When the remote service dies every cached PlayerContext is unusable, so all are released and
     * the cache emptied; the next createPlayerContext rebinds from scratch. Death is told on a
     * binder thread, so this is done on the main thread, where the cache is used.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        Log.d(TAG, "playerBinder death")
        MainHandler.getHandler().post {
            playerBinder = null
            playerCache.forEach { it.value.release() }
            playerCache.clear()
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = IPlayerService.Stub.asInterface(service)

            try {
                // A failed link is only printed; the binder is still stored and used, but its
                // death would then leave the cache untouched.
                binder.asBinder().linkToDeath(deathRecipient, 0)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            playerBinder = binder

            // 执行连接就绪前排队的任务
            TaskUtils.runTasks(onConnectedTasks) { it.run() }
            // Emptying the queue makes isConnecting false again, so later calls go through the
            // isReady branch.
            onConnectedTasks.clear()
        }

    }

    private fun isConnecting(): Boolean {
        return !onConnectedTasks.isEmpty()
    }

    /**
     * Each branch runs onReady at most once per call; the queued branches rely on
     * onServiceConnected setting playerBinder before the tasks run, which keeps the !! from
     * throwing. With an embedded player the context must be an Activity, or the cast throws.
     */
    private fun bindService(context: Context, isEmbedVideoPlayerWording: Boolean, onReady: (player: IPlayerService) -> Unit) {
        if (isReady()) {
            if (isEmbedVideoPlayerWording) {
                PlayerService.start(context as Activity, true)
            }
            onReady(playerBinder!!)
        } else if (isConnecting()) {
            onConnectedTasks.add(Runnable { onReady(playerBinder!!) })
        } else {
            val intent = Intent(context.applicationContext, PlayerService::class.java)
            intent.putExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayerWording)
            intent.putExtra("isLogEnable", FLog.isEnableLog())
            // The bind goes through the application context, with the intent extras carrying the
            // embed flag and the log setting to the service.
            context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (isEmbedVideoPlayerWording) {
                PlayerService.start(context as Activity, true)
            } else {
                context.applicationContext.startService(intent)
            }
            onConnectedTasks.add(Runnable { onReady(playerBinder!!) })
        }
    }

    private fun obtainPlayer(host: Host, pageId: Int, playerId: String, onGet: (player: Player) -> Unit) {
        val context = host.activity
        // A missing page, page core or embedded manager counts as not embedded.
        val isEmbedVideoPlayerWording = host.getAppletPage()?.pageCore?.embeddedManager?.isEmbedded() ?: false
        bindService(context, isEmbedVideoPlayerWording) { binder ->
            val player = binder.getPlayer(host.appId, pageId, playerId)
            player.setup(PlayerConfig(StorageUtil.getImageLoaderPath(context)))
            onGet(player)
        }
    }

    fun createPlayerContext(
        host: Host,
        pageId: Int,
        playerId: String,
        /* 标识相似播放器的tag */
        tag: String? = null,
        reusable: PlayerContext? = null,
        onGet: (player: PlayerContext) -> Unit
    ) {
        val appId = host.appId
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            playerCache[key] = Wrapper()
            // The tags must be equal, and two null tags count as equal, so an untagged recyclable
            // context is reused for an untagged request.
            if (reusable != null && reusable.isRecyclable() && tag == reusable.getTag()) {
                // 重复利用播放器，
                playerCache[key]?.player = reusable
                // The old key is dropped so that the reused context is cached under its new key
                // only.
                playerCache.remove(Key(appId, reusable.getPageId(), reusable.getPlayerId()))
                reusable.reset()
                reusable.setPageId(pageId)
                reusable.setPlayerId(playerId)
                reusable.setInUse(true)
                onGet(reusable)
            } else {
                obtainPlayer(host, pageId, playerId) { player ->
                    val playerContext = PlayerContext(host, player)
                    // A player destroyed before it arrived is released, not handed out.
                    val cached = playerCache[key] ?: return@obtainPlayer playerContext.release()
                    cached.player = playerContext
                    onGet(playerContext)
                }
            }
        } else {
            // A second create for an existing key does not build another player; it returns the
            // cached one or waits for it.
            obtainPlayerContext(appId, pageId, playerId, onGet)
        }
    }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        // Releasing before removing makes a create still in flight find no entry, so it releases
        // its new context instead of caching it.
        playerCache[key]?.release()
        playerCache.remove(key)
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? {
        return playerCache[Key(appId, pageId, playerId)]?.player
    }

    fun isReady(): Boolean {
        val binder = playerBinder?.asBinder()
        if (binder == null || !binder.isBinderAlive) {
            return false
        }
        return true
    }

    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, onGet: (player: PlayerContext) -> Unit) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            // onGet is never called in this case.
            FLog.d(TAG, "You need call createPlayerContext before obtainPlayerContext")
            return
        }

        if (wrapper.player == null) {
            // 连接未就绪，等池子里出来
            onConnectedTasks.add(Runnable {
                val playerContext = getPlayerContext(appId, pageId, playerId)
                if (playerContext != null) {
                    onGet(playerContext)
                }
            })
        } else {
            val playerContext = getPlayerContext(appId, pageId, playerId)
            if (playerContext != null) {
                onGet(playerContext)
            }
        }
    }

}
