package com.syvonix.lib.applet.rest.model

/** A framework (the applets' base library) version; [password] opens its archive, encrypted. */
class FrameworkInfo(
    val version: String,
    val password: String? = null,
    /** Where the store serves the framework's archive. */
    val downloadUrl: String? = null,
)
