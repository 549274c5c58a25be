package com.syvonix.lib.applet.rest.model

/** Asks the store for an applet's info, with the rules by which it may pick a gray version. */
class AppletInfoReq(
    val appId: String,
    val userId: String?,
    val grayAppletVersionConfigs: List<GrayAppletVersionConfig>,
)
