package com.syvonix.lib.applet.lifecycle

/** Something that holds a [LifecycleRegistry] for its observers. */
interface LifecycleRegistryOwner {
    /**
     * The registry its observers are added to and its events are sent through.
     */
    val lifecycleRegistry: LifecycleRegistry
}
