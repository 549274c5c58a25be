package com.syvonix.lib.applet.model

/** What was unzipped for an applet, to tell whether its package changed since. */
data class FinAppUnzippedInfo(
    val appId: String,
    val appType: String,
    val appVersion: String,
    val appMd5: String,
    val appFtpkgSha256: String?,
    val subpackagesLoad: Boolean,
)
