package com.syvonix.lib.applet.page

import android.content.Context
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.forEachListener

/** The native side of one applet page: its host, its id and who listens to it being shown or hidden. */
class PageCore(val context: Context, val host: Host, val pageCoreId: Int) {
    /** How the page renders native components; none: not embedded in its WebView. */
    var embeddedManager: EmbeddedManager? = null
    /**
     * Adding the same listener twice makes it hear each event twice.
     */
    private val displayListeners = mutableListOf<OnPageDisplayListener>()

    fun addOnPageDisplayListener(listener: OnPageDisplayListener) {
        displayListeners += listener
    }

    fun removeOnPageDisplayListener(listener: OnPageDisplayListener) {
        // Removes one occurrence, so a listener added twice still hears events once afterwards.
        displayListeners -= listener
    }

    /** The page is shown, e.g. [openType] "navigateBack" when the page above it closes. */
    fun onShow(openType: String) = displayListeners.forEachListener { it.onPageShow(openType) }

    /** The page is hidden, e.g. [closeType] "navigateTo" when another page opens above it. */
    fun onHide(closeType: String) = displayListeners.forEachListener { it.onPageHide(closeType) }
}
