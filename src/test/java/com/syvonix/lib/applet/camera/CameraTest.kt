/*
 * Checks the applet camera layer without hardware. First it covers the CameraStatus arithmetic for
 * scales and preview sizes on a 360x640dp xxhdpi screen. Then it drives a CameraView through its
 * fake surface holder against ShadowCamera. Creating the surface opens and starts the camera that
 * matches devicePosition and reports its status each time. Page hide and show, and surface loss,
 * pause and resume the camera, while detaching the view closes it and drops it from
 * FinCameraManager. Preview frames fed through DefaultPreviewCallbackFactory are checked after
 * rotation to the sensor's orientation.
 */
package com.syvonix.lib.applet.camera

import android.app.Activity
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.LayoutSize
import com.syvonix.lib.applet.client.FinAppInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun statusLevelsAndPreviewSizes() {
        val status = Camera.CameraStatus(resolution = "medium", frameSize = "large")
        assertEquals(0.2f, status.getResolutionScale())
        // setFrameLevel returns the new frame scale and also changes what getFrameScale reports.
        assertEquals(0.4f, status.setFrameLevel(3))
        assertEquals(0.4f, status.getFrameScale())
        // toLevel maps a scale back to a level index: 0.35 falls on level 1 and 0.05 on level 0.
        assertEquals(listOf(1, 0), listOf(status.toLevel(0.35f), status.toLevel(0.05f)))
        assertFalse(status.isScanCode())
        assertTrue(Camera.CameraStatus(mode = "scanCode").isScanCode())

        assertEquals(LayoutSize(720, 960), status.getPreviewSize(app))
        assertEquals(LayoutSize(480, 640), Camera.CameraStatus(frameSize = "huge").getPreviewSize(app))
        // medium scales 1080x1920 by three quarters to 810x1440, while high keeps the full size.
        assertEquals(LayoutSize(810, 1440), status.calculatePreviewSize(app, LayoutSize(1080, 1920)))
        assertEquals(LayoutSize(1080, 1920), Camera.CameraStatus("high").calculatePreviewSize(app, LayoutSize(1080, 1920)))
        // An odd width is made even
        assertEquals(LayoutSize(514, 960), Camera.CameraStatus("low").calculatePreviewSize(app, LayoutSize(513, 960)))

        // +land turns the screen to 1920x1080, and the preview width and height swap with it.
        RuntimeEnvironment.setQualifiers("+land")
        assertEquals(LayoutSize(960, 720), status.getPreviewSize(app))
        assertEquals(LayoutSize(1280, 720), Camera.CameraStatus("low").calculatePreviewSize(app, LayoutSize(1920, 1080)))
    }

    @Test
    fun cameraViewFollowsSurfaceAndPage() {
        // Camera 0 faces back with a 90 degree sensor and camera 1 faces front at 270, so
        // devicePosition Front must pick id 1.
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = 0; orientation = 90 })
        ShadowCamera.addCameraInfo(1, android.hardware.Camera.CameraInfo().apply { facing = 1; orientation = 270 })
        val host = AppHost(Robolectric.buildActivity(FinAppHomeActivity::class.java).get(), FinAppConfig(listOf(), "u1"), FinAppInfo("app"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The page id 7 is read back from the camera below.
        val page = PageCore(activity, host, 7)
        val view = CameraView(page, CameraParams("cam1", "web1", mode = "scanCode", devicePosition = "Front"))
        val reported = mutableListOf<Pair<Camera<*>, Camera.CameraStatus>>()
        view.setStateCallback(object : CameraView.StateCallback {
            override fun onCameraStatusChanged(camera: Camera<*>, status: Camera.CameraStatus) {
                reported += camera to status
            }
        })
        activity.setContentView(view)
        val holder = shadowOf(view).fakeSurfaceHolder
        // Firing surfaceCreated by hand is what opens the camera and sends the first status
        // report.
        holder.callbacks.forEach { it.surfaceCreated(holder) }

        val camera = reported.single().first as RealisticCamera1
        // The single report carries scanCode from the params, with medium, auto and medium for the
        // other values.
        assertEquals(Camera.CameraStatus("medium", "scanCode", "auto", "medium"), reported.single().second)
        assertEquals(listOf(1, 1), listOf(ShadowCamera.getLastOpenedCameraId(), camera.cameraId))
        assertTrue(camera.isStarted && camera.isScanMode && camera.isFrontOrBackCamera())
        // The camera id, web view id and page id can be read from the camera by indexing with
        // these resource ids.
        assertEquals(listOf<Any?>("cam1", "web1", 7), listOf(R.id.fin_applet_camera_id, R.id.fin_applet_camera_webview_id, R.id.fin_applet_camera_page_core_id).map { camera[it] })
        assertSame(camera, FinCameraManager.of(host).findCamera(R.id.fin_applet_camera_id, "cam1"))

        // A 4x2 NV21 frame of the front camera (sensor at 270 degrees) reaches preview callbacks upright, as 2x4
        val frames = mutableListOf<Triple<ByteArray, Int, Int>>()
        camera.setPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(camera: Camera<*>, data: ByteArray, width: Int, height: Int) {
                frames += Triple(data, width, height)
            }
        })
        // The preview size set on the shadow camera gives the factory its 4x2 frame size.
        val hardware = android.hardware.Camera.open(1).apply { parameters = parameters.apply { setPreviewSize(4, 2) } }
        assertNotSame(DefaultPreviewCallbackFactory(), DefaultPreviewCallbackFactory())
        // Bytes 0 to 7 are the 4x2 luma plane and bytes 8 to 11 are the chroma pairs (8,9) and
        // (10,11).
        DefaultPreviewCallbackFactory().apply { this.camera = camera }.onPreviewFrame(ByteArray(12) { it.toByte() }, hardware)
        // Frames reach the callback through the main looper.
        ShadowLooper.idleMainLooper()
        // Each rotated luma row reads one source column, from last to first: column 3 gives 3,7
        // and column 0 gives 0,4. The two chroma pairs swap their order.
        assertArrayEquals(byteArrayOf(3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9), frames.single().first)
        assertEquals(2 to 4, frames.single().second to frames.single().third)

        // Hiding the page pauses the camera, showing it again resumes it, and losing the surface
        // pauses it too.
        page.onHide("navigateTo")
        assertTrue(camera.isPaused)
        page.onShow("navigateBack")
        assertFalse(camera.isPaused)
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertTrue(camera.isPaused)
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // A new surface resumes the camera and sends a second status report.
        assertEquals(listOf(false, 2), listOf(camera.isPaused, reported.size))

        (view.parent as ViewGroup).removeView(view)
        // Detaching the view closes the camera and removes it from the manager, and a later page
        // show no longer starts it.
        assertFalse(camera.isOpened())
        assertNull(FinCameraManager.of(host).findCamera(R.id.fin_applet_camera_id, "cam1"))
        page.onShow("navigateBack")
        assertFalse(camera.isStarted)
    }
}
