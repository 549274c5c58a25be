package com.syvonix.lib.applet.lifecycle

/** The lifecycle events a [LifecycleRegistry] hands its observers. */
object Lifecycle {
    /**
     * Names must match androidx Lifecycle.Event, since LifecycleRegistry maps them by name.
     */
    enum class Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }
}
