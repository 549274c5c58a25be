package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import java.util.concurrent.ConcurrentHashMap

/** The app's delegated network handler, made once per class name; none when it cannot be made. */
internal object HandlerFactory {
    private val handlers = ConcurrentHashMap<String, IAppletNetWorkRequestHandler>()

    fun getHandler(className: String?): IAppletNetWorkRequestHandler? = className?.let {
        // A class that is missing, lacks a no-argument constructor or is of another type gives
        // null and is not cached, so later calls try again.
        runCatching { handlers.getOrPut(it) { Class.forName(it).getDeclaredConstructor().newInstance() as IAppletNetWorkRequestHandler } }.getOrNull()
    }
}
