/*
 * Declares the camera contract for the applet layer: an id-typed camera that is prepared, started,
 * paused, resumed and stopped, delivers pictures, preview frames and scan results through callback
 * interfaces, and exposes a CameraStatus. CameraStatus keeps the requested resolution, mode, flash
 * and frame-size names and turns them into concrete sizes. The frame-size name picks a fixed
 * preview size, and the resolution name picks a target height capped by the screen. Integer levels
 * map to scale factors in tenths.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import com.syvonix.lib.applet.camera.info.CameraInfo
import com.syvonix.lib.applet.utils.LayoutSize
import org.json.JSONObject
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Camera 接口抽象
 */
interface Camera<ID> {
    val cameraId: ID

    fun computeZoom(zoom: Float): Float

    fun setPreviewCallback(callback: Camera.PreviewCallback)

    fun removePreviewCallback(callback: Camera.PreviewCallback)

    fun setScanCallback(scanCallback: Camera.ScanCallback?)

    fun setPhotoCallback(photoCallback: Camera.ResultCallback<File>?)

    fun setMode(mode: String)

    fun setResolution(resolution: String)

    fun saveFile(sourceFile: File, options: JSONObject?)

    val status: Camera.CameraStatus
    val params: CameraInfo.FacingIds<ID>

    /**
     * 是否是扫描模式
     */
    val isScanMode: Boolean

    /**
     * 是否已经开启预览
     */
    val isStarted: Boolean
    val isPaused: Boolean

    /**
     * 准备Camera
     */
    fun prepare()

    /**
     * 快照
     *
     * @param callback 结果回调
     */
    fun takePicture(callback: Camera.ResultCallback<Bitmap>)

    fun isOpened(): Boolean

    /**
     * 是否是后置或前置摄像头
     */
    fun isFrontOrBackCamera(): Boolean {
        // True when this camera's id equals the back or front id in params; any other id gives
        // false.
        return cameraId == params.backId || cameraId == params.frontId
    }

    fun pause()

    fun resume()

    fun stop()

    interface ScanCallback {
        fun onScanResult(result: com.google.zxing.Result)
    }

    interface PreviewCallback {
        fun onPreviewFrame(camera: Camera<*>, data: ByteArray, width: Int, height: Int)
    }

    interface ResultCallback<T> {
        fun onSuccess(result: T)
        fun onError(t: Throwable)
    }


    /**
     * Holds the requested settings; only the four strings drive equality, hashing and size
     * lookups, while the two levels are mutable side state.
     */
    class CameraStatus @JvmOverloads constructor(
        val resolution: String = "medium", // "low" | "medium"
        val mode: String = "normal", // "normal" | "scanCode"
        var flashMode: String = "auto",
        var frameSize: String = "medium"
    ) {

        /**
         * 分辨率级别，toLevel 结果的上限
         */
        var resolutionLevel = 1

        /**
         * 帧尺寸级别
         */
        var frameLevel = 1
            private set

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CameraStatus) return false

            // resolutionLevel and frameLevel are left out, so two statuses that differ only in
            // level compare equal and share a hash code.
            return resolution == other.resolution && mode == other.mode && flashMode == other.flashMode && frameSize == other.frameSize
        }

        override fun hashCode(): Int {
            var result = resolution.hashCode()
            result = 31 * result + mode.hashCode()
            result = 31 * result + flashMode.hashCode()
            result = 31 * result + frameSize.hashCode()
            return result
        }

        override fun toString(): String {
            return "CameraStatus(resolution=$resolution, mode=$mode, flashMode=$flashMode, frameSize=$frameSize)"
        }

        fun getResolutionScale(): Float {
            return levelToScale(resolutionLevel)
        }

        fun getFrameScale(): Float {
            return levelToScale(frameLevel)
        }

        fun isScanCode(): Boolean {
            return mode == "scanCode"
        }

        fun toLevel(scale: Float): Int {
            // Inverts levelToScale, then clamps to 0..resolutionLevel: 0.35 gives 3.5 - 1 = 2.5,
            // truncated to 2, then capped to 1 by default; 0.05 gives -0.5, truncated to 0.
            return min(max((scale * 10 - 1).toInt(), 0), resolutionLevel)
        }

        fun setFrameLevel(level: Int): Float {
            frameLevel = level
            return getFrameScale()
        }

        fun getPreviewSize(context: Context): LayoutSize {
            val map: Map<String, LayoutSize> = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                frameSizeMapPortrait
            } else {
                frameSizeMapLandscape
            }
            // An unknown frameSize name falls back to the medium entry, 480x640 in portrait.
            return map[frameSize] ?: map["medium"]!!
        }

        fun calculatePreviewSize(context: Context, viewSize: LayoutSize): LayoutSize {
            // Upper bound for the preview height is the screen height in pixels, but never above
            // 1920.
            val maxPreviewHeight = min(context.resources.displayMetrics.heightPixels, 1920)
            val height = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // Only low and medium have table heights; any other resolution name asks for the
                // full bound.
                when (resolution) {
                    "low", "medium" -> {
                        resolutionMapPortrait[resolution]!!
                    }
                    else -> maxPreviewHeight
                }
            } else {
                when (resolution) {
                    "low", "medium" -> {
                        resolutionMapLandscape[resolution]!!
                    }
                    else -> maxPreviewHeight
                }
            }
            val finalPreviewHeight = min(height, maxPreviewHeight)
            // Width follows the view's aspect ratio: portrait medium on a 2400-pixel-tall screen
            // gives min(1440, 1920) = 1440, and a 1080x1920 view gives 1440 * 0.5625 = 810.
            var finalPreviewWidth = (finalPreviewHeight * (viewSize.width / viewSize.height.toFloat())).toInt()
            // An odd width is bumped up by one so the result is even, e.g. 811 becomes 812.
            if (finalPreviewWidth % 2 == 1) {
                finalPreviewWidth += 1
            }
            return LayoutSize(finalPreviewWidth, finalPreviewHeight)
        }

        companion object {
            /**
             * Fixed preview sizes per frameSize name; the landscape table holds the same sizes
             * with width and height swapped.
             */
            private val frameSizeMapPortrait: Map<String, LayoutSize> by lazy {
                mapOf(
                    "small" to LayoutSize(288, 384),
                    "medium" to LayoutSize(480, 640),
                    "large" to LayoutSize(720, 960)
                )
            }
            private val frameSizeMapLandscape: Map<String, LayoutSize> by lazy {
                mapOf(
                    "small" to LayoutSize(384, 288),
                    "medium" to LayoutSize(640, 480),
                    "large" to LayoutSize(960, 720)
                )
            }
            private val resolutionMapPortrait: Map<String, Int> by lazy {
                mapOf(
                    "low" to 960,
                    "medium" to 1440
                )
            }
            private val resolutionMapLandscape: Map<String, Int> by lazy {
                mapOf(
                    "low" to 720,
                    "medium" to 1080
                )
            }

            fun levelToScale(level: Int): Float {
                // Level n maps to (n + 1) tenths, so the default level 1 is 0.2 and level 9 is
                // 1.0.
                return (level + 1) / 10f
            }
        }
    }

    interface StatusListener {
        fun onStatus(status: CameraStatus)
    }

    companion object Holder
}
