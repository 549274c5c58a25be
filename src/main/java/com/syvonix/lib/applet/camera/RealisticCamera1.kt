/*
 * Drives one Camera1 device for an applet component. start opens the camera and sets the preview
 * size and flash from a CameraStatus, then previews into the view; frames come back through
 * onFrame to the preview callbacks and to a ZXing reader in scan mode. displayDegrees, set in
 * prepare, is used to size the preview, to deliver frames upright and to turn taken pictures. stop
 * releases the device, and the next start opens it again.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.WindowManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.syvonix.lib.applet.camera.info.CameraInfo
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import android.hardware.Camera as Camera1

/** A [Camera] over Android's Camera1 API, previewing into [view]. */
class RealisticCamera1(private val context: Context, private val view: ComponentView) : Camera<Int> {
    /**
     * Arbitrary tags that FinCameraManager.findCamera matches on.
     */
    private val tags = HashMap<Int, Any?>()
    /**
     * A copy-on-write list lets callbacks be added or removed while a frame is being delivered.
     */
    private val previewCallbacks = CopyOnWriteArrayList<Camera.PreviewCallback>()
    /**
     * Given this camera as its target and installed on the hardware in start, so hardware frames
     * end up in onFrame.
     */
    private val hardwarePreview = DefaultPreviewCallbackFactory().also { it.camera = this }
    private val reader = MultiFormatReader()
    private var hardware: Camera1? = null
    private var listener: Camera.StatusListener? = null
    private var scanCallback: Camera.ScanCallback? = null
    private var photoCallback: Camera.ResultCallback<File>? = null

    override var cameraId = 0
        private set
    override var status = Camera.CameraStatus()
        private set
    /**
     * For example, ids 0 back and 1 front give (0, 1), while a device with one back camera gives
     * (0, 0).
     */
    override val params: CameraInfo.FacingIds<Int> by lazy {
        val ids = (0 until Camera1.getNumberOfCameras()).groupBy { info(it).facing }
        val back = ids[Camera1.CameraInfo.CAMERA_FACING_BACK]?.first() ?: 0
        CameraInfo.FacingIds(back, ids[Camera1.CameraInfo.CAMERA_FACING_FRONT]?.first() ?: back)
    }
    override val isScanMode: Boolean
        get() = status.isScanCode()
    override var isStarted = false
        private set
    override var isPaused = false
        private set

    /** The clockwise turn that shows this camera's frames upright on the screen. */
    var displayDegrees = 0
        private set

    operator fun get(key: Int): Any? = tags[key]

    operator fun set(key: Int, value: Any?) {
        tags[key] = value
    }

    /**
     * Opens camera [id] (closing any other) and previews into the view with [status], reported to
     * [listener]; the same camera with the same status, if paused, is resumed instead.
     */
    fun start(id: Int, status: Camera.CameraStatus, listener: Camera.StatusListener) {
        this.listener = listener
        // The same camera with the same status is only resumed, which does nothing unless it is
        // paused.
        if (hardware != null && id == cameraId && status == this.status) {
            resume()
        } else {
            // prepare returns early on an open camera, so the old one must be released first.
            stop()
            cameraId = id
            this.status = status
            prepare()
            // Runs after prepare because it needs displayDegrees.
            applyStatus()
            hardware!!.setPreviewCallback(hardwarePreview)
            startPreview()
            isStarted = true
        }
        listener.onStatus(this.status)
    }

    private fun info(id: Int) = Camera1.CameraInfo().also { Camera1.getCameraInfo(id, it) }

    private fun startPreview() {
        hardware?.setPreviewDisplay(view.getHolder())
        hardware?.startPreview()
    }

    /** Sets the preview size nearest the status's one for the view, and the flash mode if the camera has it. */
    private fun applyStatus() {
        val camera = hardware ?: return
        val parameters = camera.parameters
        val wanted = status.calculatePreviewSize(context, view.getSize())
        // The camera's sizes are the sensor's, turned from the screen's by displayDegrees
        val (w, h) = if (displayDegrees % 180 == 0) wanted.width to wanted.height else wanted.height to wanted.width
        // Picks the smallest summed width and height difference; with no size list the camera
        // keeps its current size.
        parameters.supportedPreviewSizes?.minByOrNull { abs(it.width - w) + abs(it.height - h) }?.let { parameters.setPreviewSize(it.width, it.height) }
        if (status.flashMode in parameters.supportedFlashModes.orEmpty()) parameters.flashMode = status.flashMode
        camera.parameters = parameters
    }

    /** A preview frame, upright: to each preview callback, and read for a code in scan mode. */
    fun onFrame(data: ByteArray, width: Int, height: Int) {
        previewCallbacks.forEach { it.onPreviewFrame(this, data, width, height) }
        val scan = scanCallback?.takeIf { isScanMode } ?: return
        try {
            // The source reads the first width*height bytes, which is NV21's luma plane.
            scan.onScanResult(reader.decodeWithState(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))))
        } catch (e: ReaderException) {
            // no code in this frame
        } finally {
            // Clears the reader's state so that each frame is decoded on its own.
            reader.reset()
        }
    }

    override fun computeZoom(zoom: Float): Float {
        val camera = hardware ?: return 1f
        val parameters = camera.parameters
        if (!parameters.isZoomSupported) return 1f
        val ratios = parameters.zoomRatios
        // Ratios are percentages, so for ratios [100, 150, 200] a zoom of 1.7 looks for 170 and
        // picks index 1, and 1.5 is returned.
        parameters.zoom = ratios.indices.minBy { abs(ratios[it] - zoom * 100) }
        camera.parameters = parameters
        return ratios[parameters.zoom] / 100f
    }

    override fun setPreviewCallback(callback: Camera.PreviewCallback) {
        previewCallbacks.addIfAbsent(callback)
    }

    override fun removePreviewCallback(callback: Camera.PreviewCallback) {
        previewCallbacks.remove(callback)
    }

    override fun setScanCallback(scanCallback: Camera.ScanCallback?) {
        this.scanCallback = scanCallback
    }

    override fun setPhotoCallback(photoCallback: Camera.ResultCallback<File>?) {
        this.photoCallback = photoCallback
    }

    override fun setMode(mode: String) {
        // The device is not touched, but the new status means a later start with the old status
        // reopens the camera.
        status = Camera.CameraStatus(status.resolution, mode, status.flashMode, status.frameSize)
        listener?.onStatus(status)
    }

    override fun setResolution(resolution: String) {
        status = Camera.CameraStatus(resolution, status.mode, status.flashMode, status.frameSize)
        hardware?.run {
            // The preview size can only change while the preview is stopped.
            stopPreview()
            applyStatus()
            if (!isPaused) startPreview()
        }
        listener?.onStatus(status)
    }

    /** Writes [sourceFile] as a JPEG of the quality [options] name ("high", "normal", "low") and gives that file to the photo callback. */
    override fun saveFile(sourceFile: File, options: JSONObject?) {
        val callback = photoCallback ?: return
        val quality = when (options?.optString("quality")) {
            "high" -> 100
            "low" -> 50
            else -> 80
        }
        try {
            val bitmap = BitmapFactory.decodeFile(sourceFile.path) ?: throw IOException("not an image: $sourceFile")
            // Written next to the source, named by the current time in milliseconds.
            val file = File(sourceFile.parentFile, "photo_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            callback.onSuccess(file)
        } catch (e: IOException) {
            callback.onError(e)
        }
    }

    override fun prepare() {
        // Opening twice is skipped, so displayDegrees changes only on a fresh open.
        if (hardware != null) return
        hardware = Camera1.open(cameraId)
        val info = info(cameraId)
        @Suppress("DEPRECATION")
        val screen = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation * 90
        val front = info.facing == Camera1.CameraInfo.CAMERA_FACING_FRONT
        // For example, a back camera with orientation 90 on an unrotated screen gives 90, and a
        // front camera with 270 at screen 90 gives 0.
        displayDegrees = if (front) (info.orientation + screen) % 360 else (info.orientation - screen + 360) % 360
        // The front camera's preview is mirrored, so it turns the other way
        hardware!!.setDisplayOrientation(if (front) (360 - displayDegrees) % 360 else displayDegrees)
    }

    override fun takePicture(callback: Camera.ResultCallback<Bitmap>) {
        val camera = hardware ?: return callback.onError(IllegalStateException("camera $cameraId is not open"))
        // Only the JPEG callback is given, so no shutter or raw data is asked for.
        camera.takePicture(null, null) { data, _ ->
            // Taking a picture stops the preview
            if (!isPaused) camera.startPreview()
            val bitmap = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return@takePicture callback.onError(IOException("no picture"))
            // Turned by displayDegrees so the picture matches the upright preview.
            callback.onSuccess(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(displayDegrees.toFloat()) }, true))
        }
    }

    override fun isOpened(): Boolean = hardware != null

    override fun pause() {
        // Only a started, unpaused camera can be paused.
        if (!isStarted || isPaused) return
        hardware?.stopPreview()
        isPaused = true
    }

    override fun resume() {
        if (!isPaused) return
        startPreview()
        isPaused = false
    }

    override fun stop() {
        hardware?.run {
            // The callback is cleared before release so that no frame arrives for a freed camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        // Clearing all three makes the next start open and prepare the device again.
        hardware = null
        isStarted = false
        isPaused = false
    }
}
