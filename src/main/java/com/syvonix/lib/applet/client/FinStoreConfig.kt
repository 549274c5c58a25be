package com.syvonix.lib.applet.client

/**
 * One applet store the app talks to: its servers, its keys and how requests to it are signed.
 * Sent to the store client as JSON in the `fin-applet-store-config-json` header.
 */
class FinStoreConfig(
    var storeName: String = "",
    var apiServer: String = "",
    var apmServer: String? = null,
    var sdkKey: String = "",
    var sdkSecret: String = "",
    var fingerprint: String = "",
    /** "SM" signs with the SM3 digest, anything else with [com.syvonix.lib.applet.utils.HashUtil]. */
    var cryptType: String = "",
    var isOffline: Boolean = false,
    /** Whether user ids go to the store SM2-encrypted instead of in plain. */
    var encryptUserId: Boolean = false,
)
