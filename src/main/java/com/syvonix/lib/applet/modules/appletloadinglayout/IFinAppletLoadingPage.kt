package com.syvonix.lib.applet.modules.appletloadinglayout

import android.view.View

/** The view shown while an applet loads; [failureLayout] shows when loading failed. */
interface IFinAppletLoadingPage {
    val loadingLayout: View
    val failureLayout: View

    /**
     * View's own method, so a View subclass implements it without code.
     */
    fun addOnAttachStateChangeListener(listener: View.OnAttachStateChangeListener)
}
