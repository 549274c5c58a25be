package com.syvonix.lib.applet.page

/** One page of a running applet. */
class AppletPage(val path: String)
