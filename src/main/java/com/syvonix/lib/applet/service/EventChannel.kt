package com.syvonix.lib.applet.service

import java.util.concurrent.CopyOnWriteArrayList

/** Events of a running applet, by name, to whoever subscribed. */
class EventChannel {
    /**
     * Copy-on-write, so publish can iterate while another thread subscribes. A subscriber added
     * twice runs twice.
     */
    private val subscribers = CopyOnWriteArrayList<Pair<String, (String) -> Unit>>()

    fun subscribe(event: String, subscriber: (String) -> Unit) {
        subscribers += event to subscriber
    }

    fun publish(event: String, params: String) {
        subscribers.filter { it.first == event }.forEach { it.second(params) }
    }
}
