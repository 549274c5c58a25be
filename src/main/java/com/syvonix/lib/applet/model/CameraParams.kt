package com.syvonix.lib.applet.model

/** The parameters of a `<camera>` component, as the applet's page gives them. */
class CameraParams(
    val cameraId: Any?,
    val webviewId: Any?,
    val resolution: String? = null,
    val mode: String = "normal",
    val flash: String = "auto",
    val frameSize: String = "medium",
    val devicePosition: String? = "back"
) {
    /** The resolution, "medium" when the page gives none. */
    val resolutionCompat: String
        get() = resolution ?: "medium"

    /** The position in lower case, as older pages may write "Front". */
    val devicePositionCompat: String?
        get() = devicePosition?.lowercase()
}
