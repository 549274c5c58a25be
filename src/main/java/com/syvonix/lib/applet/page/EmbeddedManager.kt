package com.syvonix.lib.applet.page

/** Whether a page draws its native components (video, camera…) inside its WebView ("same-layer"). */
class EmbeddedManager(private val embedded: Boolean) {
    /**
     * Fixed at construction, so a page that needs the other mode needs a new manager.
     */
    fun isEmbedded() = embedded
}
