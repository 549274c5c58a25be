/*
 * A SurfaceView component that owns one camera and ties its lifecycle to the surface, the window
 * and page visibility. The camera, the manager and the page listener are created lazily on first
 * use. Surface creation builds a CameraStatus from the start params and starts the camera on the
 * front or back id. Surface loss and page hide pause it, and page show resumes it only if it is
 * paused. Attaching registers the camera with the host's manager, and detaching removes the page
 * listener, then stops and unregisters the camera.
 */
package com.syvonix.lib.applet.camera

import android.annotation.SuppressLint
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.ComponentView
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.page.OnPageDisplayListener
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.LayoutSize

@SuppressLint("ViewConstructor")
class CameraView(private val pageCore: PageCore, private val startParams: CameraParams) : SurfaceView(pageCore.context), ComponentView {
    private val cameraManagerLazy = lazy { FinCameraManager.of(pageCore.host) }
    /**
     * The camera is tagged with the component's camera id, webview id and page core id under
     * resource-id keys.
     */
    private val cameraLazy = lazy {
        RealisticCamera1(context, this).apply {
            set(R.id.fin_applet_camera_id, startParams.cameraId)
            set(R.id.fin_applet_camera_webview_id, startParams.webviewId)
            set(R.id.fin_applet_camera_page_core_id, pageCore.pageCoreId)
        }
    }
    private val onPageDisplayListenerLazy = lazy {
        object : OnPageDisplayListener {
            override fun onPageShow(openType: String) {
                super.onPageShow(openType)
                // Resume is called only for a paused camera, so a page show does nothing for a
                // camera that was never paused.
                if (camera.isPaused) {
                    camera.resume()
                }
            }

            override fun onPageHide(closeType: String) {
                super.onPageHide(closeType)
                camera.pause()
            }
        }
    }

    private val camera: RealisticCamera1
        get() = cameraLazy.value
    private val cameraManager: FinCameraManager
        get() = cameraManagerLazy.value
    private val onPageDisplayListener: OnPageDisplayListener
        get() = onPageDisplayListenerLazy.value
    private var stateCallback: StateCallback? = null

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                val status = Camera.CameraStatus(startParams.resolutionCompat, startParams.mode, startParams.flash, startParams.frameSize)
                // Any devicePositionCompat value other than front selects the back camera.
                val cameraId = if (startParams.devicePositionCompat == "front") {
                    camera.params.frontId
                } else {
                    camera.params.backId
                }
                // Runs on every surface creation, so a surface recreated after surfaceDestroyed
                // starts the camera again with a status rebuilt from startParams.
                camera.start(cameraId, status, object : Camera.StatusListener {
                    override fun onStatus(status: Camera.CameraStatus) {
                        stateCallback?.onCameraStatusChanged(camera, status)
                    }
                })
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera.pause()
            }
        })
        pageCore.addOnPageDisplayListener(onPageDisplayListener)
    }

    override fun getSize(): LayoutSize {
        return LayoutSize(width, height)
    }

    override fun getSurface(): Surface {
        return holder.surface
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cameraManager.registerCamera(camera)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The page listener is removed before stopping, so later page show or hide events no
        // longer reach this camera.
        pageCore.removeOnPageDisplayListener(onPageDisplayListener)
        camera.stop()
        cameraManager.unregisterCamera(camera)
    }

    /**
     * Only one callback is held; setting another replaces it, and status changes that arrive
     * before any is set are dropped.
     */
    fun setStateCallback(callback: StateCallback) {
        this.stateCallback = callback
    }

    interface StateCallback {
        fun onCameraStatusChanged(camera: Camera<*>, status: Camera.CameraStatus)
    }
}
