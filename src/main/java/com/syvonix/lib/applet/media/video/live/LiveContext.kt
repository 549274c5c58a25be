package com.syvonix.lib.applet.media.video.live

import android.view.View
import com.syvonix.lib.applet.main.host.Host

/** A live component of the page (`<live-player>`, `<live-pusher>`): its [liveView] and whether it runs. */
open class LiveContext(val host: Host, val nativeViewId: String?, val liveView: View?) {
    /**
     * False until set: pause stops the component unless setDrawView(true) came first.
     */
    private var drawView = false
    private var inPipMode = false
    /**
     * Changed only by pause, resume and subclasses.
     */
    var isRunning = true
        protected set

    /** Keeps the view drawing, e.g. in picture-in-picture, when its page hides. */
    fun setDrawView(drawView: Boolean) {
        this.drawView = drawView
    }

    fun isInPipMode() = inPipMode

    fun setInPipMode(inPipMode: Boolean) {
        this.inPipMode = inPipMode
    }

    /** The page hides: the component stops, unless it keeps drawing. */
    fun pause() {
        if (!drawView) isRunning = false
    }

    fun resume() {
        // Runs again whatever drawView says.
        isRunning = true
    }
}
