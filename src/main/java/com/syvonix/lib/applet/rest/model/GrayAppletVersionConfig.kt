package com.syvonix.lib.applet.rest.model

/** One rule the store reads to choose a gray (canary) version of an applet. */
data class GrayAppletVersionConfig(val key: String, val value: Any)
