package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.main.host.Host

/** Dispatches the running applet's API calls to their handlers. */
class ApiManager(val host: Host)
