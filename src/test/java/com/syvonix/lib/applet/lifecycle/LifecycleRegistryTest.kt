/*
 * Checks the lifecycleRegistry property of an activity. Repeated reads on one activity return the
 * same registry, while another activity gets its own. Both plain LifecycleEventObservers and
 * LifecycleObserverAdapter subclasses receive all six events. Removing observers stops delivery
 * from that point on.
 */
package com.syvonix.lib.applet.lifecycle

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleEventObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleRegistryTest {
    @Test
    fun activityEventsReachBothObserverKindsUntilRemoved() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val registry = controller.get().lifecycleRegistry
        // Repeated reads must return the cached instance, or observers added through one read
        // would miss events dispatched through another.
        assertSame(registry, controller.get().lifecycleRegistry)
        assertNotSame(registry, Robolectric.buildActivity(FragmentActivity::class.java).create().get().lifecycleRegistry)

        val heard = mutableListOf<String>()
        val adapted = mutableListOf<String>()
        val removed = mutableListOf<String>()
        // Each list pairs one kind of observer with its expected log: heard gets the plain
        // observer, adapted gets the adapter, and removed gets both kinds that will later be
        // dropped.
        registry.addObserver(LifecycleEventObserver { _, event -> heard += event.name })
        registry.addObserver(recorder(adapted))
        val gone = LifecycleEventObserver { _, event -> removed += event.name }
        val goneAdapter = recorder(removed)
        registry.addObserver(gone)
        registry.addObserver(goneAdapter)
        // Start and resume happen while all four observers are registered.
        controller.start().resume()
        // The observers are removed after resume and before pause, so the removed ones should only
        // have seen the first three events.
        registry.removeObserver(gone)
        registry.removeObserver(goneAdapter)
        controller.pause().stop().destroy()

        // Observers added after the fragment's create are caught up with ON_CREATE.
        val events = listOf("ON_CREATE", "ON_START", "ON_RESUME", "ON_PAUSE", "ON_STOP", "ON_DESTROY")
        assertEquals(events, heard)
        assertEquals(events, adapted)
        // Both removed observers write to the same list, so each early event appears twice in a
        // row: ON_CREATE, ON_CREATE, ON_START, ON_START, ON_RESUME, ON_RESUME. This shows that
        // each event reaches every observer before the next event is sent.
        assertEquals(events.take(3).flatMap { listOf(it, it) }, removed)
    }

    /**
     * Each adapter callback writes the matching Lifecycle.Event name, so the adapter's log
     * compares directly with the plain observer's event.name log.
     */
    private fun recorder(log: MutableList<String>) = object : LifecycleObserverAdapter() {
        override fun onCreate() { log += "ON_CREATE" }
        override fun onStart() { log += "ON_START" }
        override fun onResume() { log += "ON_RESUME" }
        override fun onPause() { log += "ON_PAUSE" }
        override fun onStop() { log += "ON_STOP" }
        override fun onDestroy() { log += "ON_DESTROY" }
    }
}
