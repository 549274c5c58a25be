package com.syvonix.lib.applet.game.engine

import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.game.render.SurfaceRenderer
import com.syvonix.lib.applet.game.render.SurfaceRenderer.SurfaceListener

/** A game's JS engine scope: its render thread, where its surface's events and its engine's tasks run. */
class ExecutorScope {
    /**
     * Started at construction, because the handler below needs the thread's looper.
     */
    private val thread = HandlerThread("GameRender").apply { start() }
    private val handler = Handler(thread.looper)
    private val surfaceRenderer = SurfaceRenderer()

    /**
     * Null until onV8Ready; it is set from whatever thread calls it.
     */
    var v8: V8? = null
        private set

    fun addSurfaceListener(listener: SurfaceListener) = surfaceRenderer.addSurfaceListener(listener)

    fun removeSurfaceListener(listener: SurfaceListener) = surfaceRenderer.removeSurfaceListener(listener)

    fun onV8Ready(v8: V8) {
        this.v8 = v8
    }

    /**
     * Tasks run one at a time on the render thread, in the order posted.
     */
    fun post(task: Runnable) {
        handler.post(task)
    }

    /** The game's surface exists: its listeners hear of it on the render thread. */
    fun onSurfaceCreated() = post { surfaceRenderer.onSurfaceCreated() }

    /**
     * Posted like creation, so listeners hear of the two in the order they happened.
     */
    fun onSurfaceDestroyed() = post { surfaceRenderer.onSurfaceDestroyed() }
}
