package com.syvonix.lib.applet.camera

import android.view.Surface
import android.view.SurfaceHolder
import com.syvonix.lib.applet.utils.LayoutSize

/** A native component's view that a camera renders into. */
interface ComponentView {
    /**
     * The size that the camera's preview size is chosen to fit.
     */
    fun getSize(): LayoutSize

    fun getSurface(): Surface

    /** The holder of the view's surface, for APIs that preview into a holder (Camera1). */
    fun getHolder(): SurfaceHolder
}
