package com.syvonix.lib.applet.service

/** The running applet's service side, to which the runtime sends events. */
class AppService {
    private val eventChannel = EventChannel()

    fun getEventChannel(): EventChannel = eventChannel

    /** Where events also go when the applet's service runs in a page: event, data, page id. */
    var pageSink: ((String, String, Int) -> Unit)? = null

    @JvmOverloads
    fun sendEvent(event: String, params: String, viewId: Int = 0) {
        // Subscribers get the event first, then the page sink with the page id, which is 0 by
        // default.
        eventChannel.publish(event, params)
        pageSink?.invoke(event, params, viewId)
    }
}
