package com.syvonix.lib.applet.service

/** The running applet's service side, to which the runtime sends events. */
class AppService {
    private val eventChannel = EventChannel()

    fun getEventChannel(): EventChannel = eventChannel

    fun sendEvent(event: String, params: String) = eventChannel.publish(event, params)
}
