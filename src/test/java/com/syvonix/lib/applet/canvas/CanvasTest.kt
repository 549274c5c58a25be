/*
 * Checks 2D canvases at xxhdpi, where one logic unit is three pixels. The offscreen canvas is
 * tested for its bitmap, pixel buffer and copy. The onscreen canvas view is tested for registering
 * in FinCanvasManager while attached and for keeping a set logic size across resizes.
 */
package com.syvonix.lib.applet.canvas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas2D
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import com.syvonix.lib.applet.utils.LayoutSize
import com.syvonix.lib.applet.utils.LayoutSizeF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasTest {
    @Test
    fun offscreenBitmapAndBuffer() {
        val canvas = OffscreenCanvas2D(RuntimeEnvironment.getApplication(), "c1", LayoutSize(300, 150))
        // 300x150 pixels divided by a density of 3 gives 100x50 logic units.
        assertEquals(LayoutSizeF(100f, 50f), canvas.logicSize)
        assertEquals(listOf(300, 150, 1), listOf(canvas.bitmap.width, canvas.bitmap.height, canvas.screenType))
        // One logic unit is three pixels
        canvas.canvasContext.draw { c, paint -> c.drawRect(0f, 0f, 1f, 1f, paint.apply { color = Color.RED }) }
        // The 1x1 logic rect covers pixels 0 to 2, so (2,2) is red and (3,3) stays transparent 0.
        assertEquals(listOf(Color.RED, 0), listOf(canvas.bitmap.getPixel(2, 2), canvas.bitmap.getPixel(3, 3)))

        val data = BitmapBuffer(canvas.bitmap).data
        // Four bytes per pixel give 300*150*4 = 180000 bytes.
        assertEquals(300 * 150 * 4, data.remaining())
        // The first pixel, opaque red (channels in the host's order: BGRA under Robolectric, RGBA on Android)
        assertEquals(listOf<Byte>(-1, -1, 0, 0), List(4) { data.get(it) }.sorted())

        val copy = OffscreenCanvas2D(canvas)
        // The copy takes the source's sizes and adds -offscreen to its id.
        assertEquals(listOf("c1-offscreen", canvas.physicalSize, canvas.logicSize), listOf(copy.canvasId, copy.physicalSize, copy.logicSize))
        copy.recycle()
        assertTrue(copy.bitmap.isRecycled)
    }

    @Test
    fun onscreenSizesAndRegistry() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val canvas = OnscreenCanvas2D(activity, "c2")
        activity.setContentView(canvas)
        assertSame(canvas, FinCanvasManager.getInstance(activity).getCanvas("c2"))

        canvas.resize(900, 300)
        // Until a logic size is set, resize derives one: 900x300 divided by 3 is 300x100.
        assertEquals(listOf(LayoutSize(900, 300), LayoutSizeF(300f, 100f)), listOf(canvas.physicalSize, canvas.logicSize))
        canvas.setLogicSize(50f, 50f)
        canvas.resize(600, 600)
        // After setLogicSize the logic size stays 50x50, whatever the pixel size.
        assertEquals(listOf(LayoutSize(600, 600), LayoutSizeF(50f, 50f)), listOf(canvas.physicalSize, canvas.logicSize))

        (canvas.parent as ViewGroup).removeView(canvas)
        // Leaving the view tree removes c2 from the registry.
        assertNull(FinCanvasManager.getInstance(activity).getCanvas("c2"))
    }
}
