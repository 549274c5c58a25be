/*
 * Defines the player service's binder interface. A Stub registers itself under a fixed descriptor
 * so that asInterface can find it within the same process.
 */
package com.syvonix.lib.applet.media.video

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/** The player service's binder: one player per (appId, pageId, playerId). */
interface IPlayerService : IInterface {
    fun getPlayer(appId: String, pageId: Int, playerId: String): Player

    abstract class Stub : Binder(), IPlayerService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService"

            /**
             * Expects a non-null binder from this process, whose local interface the Stub
             * attached.
             */
            fun asInterface(binder: IBinder?): IPlayerService = binder!!.queryLocalInterface(DESCRIPTOR) as IPlayerService
        }
    }
}
