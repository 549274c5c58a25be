package com.syvonix.lib.applet.client

/**
 * What the store says of one applet.
 */
class FinAppInfo(
    var appId: String? = null,
    /** "release" for published applets, otherwise one of [com.syvonix.lib.applet.modules.store.FinAppletType]. */
    var appType: String? = null,
    var finStoreConfig: FinStoreConfig = FinStoreConfig(),
)
