package com.syvonix.lib.applet.lifecycle

/** A lifecycle observer with one empty callback per event: override the ones needed. */
open class LifecycleObserverAdapter {
    /**
     * Called by LifecycleRegistry on the androidx event of the same name.
     */
    open fun onCreate() {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroy() {}
}
