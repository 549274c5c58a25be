package com.syvonix.lib.applet.game.render

import java.util.concurrent.CopyOnWriteArrayList

/** A game's drawing surface as its render thread sees it: tells its listeners what becomes of it. */
class SurfaceRenderer {
    interface SurfaceListener {
        fun onSurfaceCreated()
        fun onSurfaceDestroyed()
        fun onThreadCreated()
        fun onThreadDestroyed()
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while it is told; that event still
     * goes to the old list.
     */
    private val listeners = CopyOnWriteArrayList<SurfaceListener>()

    fun addSurfaceListener(listener: SurfaceListener) {
        listeners.add(listener)
    }

    fun removeSurfaceListener(listener: SurfaceListener) {
        listeners.remove(listener)
    }

    /**
     * Runs on the caller's thread; ExecutorScope calls it on the render thread.
     */
    fun onSurfaceCreated() = listeners.forEach { it.onSurfaceCreated() }

    fun onSurfaceDestroyed() = listeners.forEach { it.onSurfaceDestroyed() }
}
