package com.syvonix.lib.applet.page.view

import android.content.Context
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.getActivity

/** An applet page's view; for a fullscreen video its content fills the screen. */
open class PageLayout(context: Context) : FrameLayout(context) {
    /** Lays the content out over the system bars when [fullContent], hiding the status bar when [hideStatusBar]. */
    fun changeFullContentLayout(fullContent: Boolean, hideStatusBar: Boolean) {
        // Without system-window fitting the content lays out under the status and navigation bars.
        // With it, padding keeps the content clear of them.
        fitsSystemWindows = !fullContent
        // With no activity behind the context, only the fitting changes, because the status bar
        // flag needs the activity's window.
        val window = getActivity(context)?.window ?: return
        if (hideStatusBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
