package com.syvonix.lib.applet.lifecycle

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycle as AndroidLifecycle

/** Hands each lifecycle event to androidx observers and to [LifecycleObserverAdapter]s, in order. */
class LifecycleRegistry : LifecycleOwner {

    // Adapters go through the androidx registry too, so both kinds share its ordering and
    // catch-up on add, and may remove themselves while an event is sent.
    private val registry = androidx.lifecycle.LifecycleRegistry(this)

    override fun getLifecycle(): AndroidLifecycle = registry

    /**
     * Mapped by name with valueOf: a constant here with no androidx match throws
     * IllegalArgumentException.
     */
    fun handleLifecycleEvent(event: Lifecycle.Event) =
        registry.handleLifecycleEvent(AndroidLifecycle.Event.valueOf(event.name))

    fun addObserver(observer: LifecycleEventObserver) = registry.addObserver(observer)

    fun removeObserver(observer: LifecycleEventObserver) = registry.removeObserver(observer)

    /**
     * Adding the same adapter twice keeps one wrapper, since androidx ignores an observer equal to
     * one it has.
     */
    fun addObserver(observer: LifecycleObserverAdapter) = addObserver(AdapterObserver(observer))

    fun removeObserver(observer: LifecycleObserverAdapter) = removeObserver(AdapterObserver(observer))

    /** Equal for equal adapters, so a new wrapper removes the one added. */
    private data class AdapterObserver(val adapter: LifecycleObserverAdapter) : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: AndroidLifecycle.Event) = when (event) {
            AndroidLifecycle.Event.ON_CREATE -> adapter.onCreate()
            AndroidLifecycle.Event.ON_START -> adapter.onStart()
            AndroidLifecycle.Event.ON_RESUME -> adapter.onResume()
            AndroidLifecycle.Event.ON_PAUSE -> adapter.onPause()
            AndroidLifecycle.Event.ON_STOP -> adapter.onStop()
            AndroidLifecycle.Event.ON_DESTROY -> adapter.onDestroy()
            // Only here to make the when exhaustive; the registry sends observers concrete events
            // only.
            AndroidLifecycle.Event.ON_ANY -> Unit
        }
    }
}
