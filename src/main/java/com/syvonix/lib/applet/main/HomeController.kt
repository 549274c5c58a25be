/*
 * Keeps a running applet's pages as a stack. On every push and pop it tells each listener which
 * page entered or left, and the switch between the old and new top. Each listener is kept once and
 * may be added while events are sent.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.AppletPage
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps a running applet's page stack and tells listeners as pages come and go. */
class HomeController {
    interface PageLifecycleListener {
        fun loadAppConfig()
        fun onPageSwitch(page: AppletPage, topPage: AppletPage)
        fun onPageEnter(page: AppletPage)
        fun onPageExit(page: AppletPage)
    }

    private val listeners = CopyOnWriteArrayList<PageLifecycleListener>()
    private val pages = ArrayList<AppletPage>()

    fun addPageLifecycleListener(listener: PageLifecycleListener) {
        listeners.addIfAbsent(listener)
    }

    fun pushPage(page: AppletPage) {
        val top = pages.lastOrNull()
        pages += page
        listeners.forEach { listener ->
            listener.onPageEnter(page)
            // The first page gets no switch because there is no previous top. Here the previous
            // top comes first.
            top?.let { listener.onPageSwitch(it, page) }
        }
    }

    fun popPage() {
        val page = pages.removeLastOrNull() ?: return
        listeners.forEach { listener ->
            listener.onPageExit(page)
            // Popping the last page sends an exit but no switch.
            pages.lastOrNull()?.let { listener.onPageSwitch(page, it) }
        }
    }
}
