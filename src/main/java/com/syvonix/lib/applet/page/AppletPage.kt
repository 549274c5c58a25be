package com.syvonix.lib.applet.page

/** One page of a running applet. */
class AppletPage(val path: String) {
    /** The page's native side, once it has one. */
    var pageCore: PageCore? = null
}
