package com.syvonix.lib.applet.modules.ext

import java.util.LinkedList

object TaskUtils {
    /** Runs and removes the queued [tasks] in order, including those queued while they run. */
    fun <T> runTasks(tasks: LinkedList<T>, action: (T) -> Unit) {
        // Checked on each turn, so tasks queued by [action] run in this call; an action that
        // always queues another never ends.
        while (tasks.isNotEmpty()) {
            // A null element fails at !!.
            action(tasks.poll()!!)
        }
    }

    /** Tells each of [listeners], over a copy, so that one may unregister meanwhile. */
    fun <T> notifyListeners(listeners: List<T>, action: (T) -> Unit) = listeners.forEachListener(action)
}
