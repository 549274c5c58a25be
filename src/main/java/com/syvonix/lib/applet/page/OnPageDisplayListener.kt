package com.syvonix.lib.applet.page

/** Told when a page is shown or hidden. */
interface OnPageDisplayListener {
    /**
     * Both methods default to doing nothing, so a listener overrides only the events it needs.
     */
    fun onPageShow(openType: String) {}

    fun onPageHide(closeType: String) {}
}
