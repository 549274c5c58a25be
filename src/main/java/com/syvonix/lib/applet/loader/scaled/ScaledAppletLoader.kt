/*
 * Sizes the host view so that a layout designed at a fixed size fills the container as far as it
 * can, then centres it. applyOrientation posts a first resize to the container and then resizes
 * again on each change in container size. Both calls go through the forwarder into
 * LayoutResizer.updateLayoutSize. That method picks a target size and a scale from orientationOf()
 * and the current configuration, clamps the result to the container, and sets the host view's size
 * and margins.
 */
package com.syvonix.lib.applet.loader.scaled

import android.content.res.Configuration
import android.view.ViewGroup
import com.syvonix.lib.applet.loader.HomeAppletLoader
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.LayoutSize

open class ScaledAppletLoader(
    activity: FinAppHomeActivity, private val designed: LayoutSize
) : HomeAppletLoader(activity) {

    private val layoutResizer = LayoutResizer()

    /**
     * Delegates straight to layoutResizer, so calling either one has the same effect.
     */
    private val layoutResizeForwarder = LayoutResizeForwarder(layoutResizer)

    open override fun applyOrientation() {
        addLayoutResize(layoutResizeForwarder)
    }

    private fun addLayoutResize(
        resizeLayout: ((Int, Int) -> Unit)
    ) {
        container().apply {
            post {
                // The first call passes -1, -1. In updateLayoutSize, height -1 makes viewHeightNow
                // -1, which is MATCH_PARENT, and topMargin (-1 - -1) / 2 = 0.
                resizeLayout.invoke(-1, -1)

                addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    // Only a new container size: the resize's own relayout would otherwise repeat forever
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resizeLayout.invoke(v.width, v.height)
                }
            }
        }
    }

    private inner class LayoutResizer : ((Int, Int) -> Unit) {

        override fun invoke(width: Int, height: Int) {
            updateLayoutSize(width, height)
        }

        // Scales the host view to the designed size for the current orientation and centres it.
        @Suppress("UNUSED_PARAMETER")
        fun updateLayoutSize(width: Int, height: Int) {
            // The width and margins come from the container's current size. The height and top
            // margin use the height argument instead.
            val containerSize = LayoutSize(container().width, container().height)

            val widthScaled: Int
            val heightScaled: Int

            val containerScale: Float
            val designedScale: Float

            when (orientationOf()) {
                "landscape" -> {
                    // When the device is not in landscape, the design is treated as rotated. With
                    // designed 360x640, widthScaled is 640 and heightScaled is 360, scaled by
                    // container width over 640.
                    if (currentOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                        widthScaled = designed.height
                        heightScaled = designed.width
                    } else {
                        widthScaled = containerSize.width
                        heightScaled = containerSize.height
                    }

                    containerScale = containerSize.width.toFloat()
                    designedScale = widthScaled.toFloat()
                }
                "auto" -> {
                    // In landscape, the container size is used as is, so the scale is 1 and the
                    // view fills the container.
                    if (currentOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                        widthScaled = designed.width
                        heightScaled = designed.height
                        containerScale = containerSize.height.toFloat()
                        designedScale = heightScaled.toFloat()
                    } else {
                        widthScaled = containerSize.width
                        heightScaled = containerSize.height
                        containerScale = containerSize.width.toFloat()
                        designedScale = widthScaled.toFloat()
                    }
                }
                else -> {
                    if (currentOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                        widthScaled = designed.width
                        heightScaled = designed.height
                    } else {
                        // Here the container's sides are swapped. For a 2000x1000 container, the
                        // scale is 1000/2000 = 0.5, the width is min(500, 2000) = 500 and the left
                        // margin is 750, giving a centred upright box.
                        widthScaled = containerSize.height
                        heightScaled = containerSize.width
                    }
                    containerScale = containerSize.height.toFloat()
                    designedScale = heightScaled.toFloat()
                }
            }

            // For example, in portrait with designed 360x640 and a 1200x2000 container, the scale
            // is 2000/640 = 3.125. The width is min(1125, 1200) = 1125 and the height is min(2000,
            // height).
            val scale = containerScale / designedScale
            var viewWidthNow: Int = minOf((scale * widthScaled).toInt(), containerSize.width)
            var viewHeightNow: Int = minOf((scale * heightScaled).toInt(), height)

            val hostView = appHost.getHostView()

            val layoutParams = hostView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.apply {
                layoutParams.width = viewWidthNow
                layoutParams.height = viewHeightNow
                // Half the spare space goes on each side. With the 1125 width in a 1200 container,
                // leftMargin is 37 after integer division.
                leftMargin = (containerSize.width - viewWidthNow) / 2
                topMargin = (height - viewHeightNow) / 2
            }
            // The new params take effect only after this relayout, which can fire the container's
            // layout change listener again.
            hostView.requestLayout()
        }

    }

    private class LayoutResizeForwarder(private val resizer: LayoutResizer): ((Int, Int) -> Unit) {
        override fun invoke(width: Int, height: Int) {
            resizer.updateLayoutSize(width, height)
        }

    }
}
