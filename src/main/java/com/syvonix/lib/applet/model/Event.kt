package com.syvonix.lib.applet.model

/** An applet's API call: its name, its JSON parameters and, when asynchronous, its callback's id. */
class Event(val name: String?, val params: String?, val callbackId: String? = null)
