/*
 * A drawing context for a bitmap canvas that uses the base draw and reset unchanged.
 */
package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.base.OffscreenCanvas

class OffscreenCanvasContext(canvas: OffscreenCanvas) : CanvasContext(canvas)
